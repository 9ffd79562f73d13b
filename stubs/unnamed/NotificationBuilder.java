package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/** Stand-in for AndroidX's NotificationCompat.Builder: holds what NotificationAssembler builds. */
public class NotificationBuilder {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    final Context context;
    final String channelId;
    /**
     * Title and text are set directly and not cut to limitText's length, unlike AndroidX's
     * setContentTitle and setContentText.
     */
    public CharSequence title;
    public CharSequence text;
    public final Notification notification = new Notification();
    public PendingIntent contentIntent;
    public int priority;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public void setFlag(int mask, boolean value) {
        if (value) {
            notification.flags |= mask;
        } else {
            notification.flags &= ~mask;
        }
    }

    public static CharSequence limitText(CharSequence cs) {
        if (cs != null && cs.length() > MAX_CHARSEQUENCE_LENGTH) {
            return cs.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return cs;
    }
}
