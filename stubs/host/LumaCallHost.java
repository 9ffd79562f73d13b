/*
 * Stand-in for the Android host that starts the app: Robolectric runs it as Android would. The
 * web API stand-in is started and routed, MainActivity is launched by the manifest's launcher
 * intent, and the screen is printed (visible texts, dialog, toast) and drawn to target/*.png.
 * With -Dcelular=NUMBER it types the number, presses Verificar, then creates the service that the
 * app asked Android to start and shows the console that it opened.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zenbera.lumacall.LumaCallService;
import com.zenbera.lumacall.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import webapi.ApiServer;

public final class LumaCallHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        @Test
        public void start() throws Exception {
            ApiServer.start();
            Application app = RuntimeEnvironment.getApplication();
            // A device has an ANDROID_ID; Robolectric's starts empty.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity main = launch(launch);
            show(main, "1-inicio");

            String celular = System.getProperty("celular", "");
            if (celular.isEmpty()) {
                return;
            }
            ((TextView) main.findViewById(R.id.etPhone)).setText(celular);
            main.findViewById(R.id.btnVerify).performClick();
            // Unlike on a device, nothing runs by itself here. waitFor idles the main looper in
            // 100 ms slices and gives up after 15 s without failing, so a screen may be printed
            // before the app reached it.
            waitFor(() -> main.isFinishing() || main.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
            show(main, "2-verificar");

            Intent service = shadowOf(app).getNextStartedService();
            Intent console = shadowOf(main).getNextStartedActivity();
            if (service == null || console == null) {
                return;
            }
            // Android would create and start the service on its own once the app asked for it.
            // Here the host does it by hand, with one start command (flags 0, start id 1), and
            // only when a console was also opened.
            Robolectric.buildService(LumaCallService.class, service).create().startCommand(0, 1);
            Activity llamadas = launch(console);
            waitFor(() -> ((TextView) llamadas.findViewById(R.id.tvEstadoSip)).getText().toString().startsWith("En Línea"));
            show(llamadas, "3-consola");
        }

        private static Activity launch(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, intent).setup().get();
        }

        /** Lets the main looper and the app's threads run until the condition holds, 15 s at most. */
        private static void waitFor(BooleanSupplier condition) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 15000;
            while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
            ShadowLooper.idleMainLooper();
        }

        private static void show(Activity activity, String name) throws Exception {
            System.out.println("=== " + activity.getClass().getSimpleName() + " (" + name + ")");
            printTexts(activity.getWindow().getDecorView(), "  ");
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                System.out.println("  [diálogo] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            }
            View root = activity.getWindow().getDecorView();
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                try {
                    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(bitmap));
                    File png = new File("target", name + ".png");
                    try (FileOutputStream out = new FileOutputStream(png)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("  [png] " + png.getPath());
                } catch (RuntimeException | UnsatisfiedLinkError e) {
                    System.out.println("  [png] no se pudo dibujar: " + e);
                }
            }
        }

        private static void printTexts(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                String shown = text.getText().length() > 0 ? text.getText().toString()
                        : text.getHint() != null ? "(" + text.getHint() + ")" : "";
                if (text.getError() != null) {
                    shown += " [error: " + text.getError() + "]";
                }
                if (!shown.isEmpty()) {
                    System.out.println(indent + shown.replace("\n", "\n" + indent));
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i), indent);
                }
            }
        }
    }
}
