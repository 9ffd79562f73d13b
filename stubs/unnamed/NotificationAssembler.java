package unnamed;

import android.app.Notification;

/** Stand-in for AndroidX's NotificationCompatBuilder: the platform builder for the channel. */
public class NotificationAssembler {
    public final Notification.Builder platformBuilder;

    public NotificationAssembler(NotificationBuilder builder) {
        // Unlike AndroidX, this copies only the title, text, icon, intent, ongoing flag and
        // priority.
        platformBuilder = new Notification.Builder(builder.context, builder.channelId)
                .setContentTitle(builder.title)
                .setContentText(builder.text)
                .setSmallIcon(builder.notification.icon)
                .setContentIntent(builder.contentIntent)
                .setOngoing((builder.notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setPriority(builder.priority);
    }
}
