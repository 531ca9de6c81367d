/*
 * Callers set the public fields, add actions and flags, and then call build. build passes the
 * fields to a Notification.Builder on channelId and adds each action in list order. Only the icon
 * is read from the notification field. Flags collected by setFlag are ORed onto the built
 * notification after Notification.Builder has set its own flags.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Collects the fields of a notification and builds it with Notification.Builder. */
public final class NotificationBuilder {
    /**
     * The longest text that limitCharSequenceLength keeps; for example, a 6000-character text
     * keeps its first 5120 characters.
     */
    private static final int MAX_TEXT_LENGTH = 5120;

    /** Holds the copied Notification fields (icon). */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public String category;
    public boolean localOnly;
    public final List<NotificationAction> actions = new ArrayList<>();
    private final Context context;
    private final String channelId;
    private int flags;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Sets a Notification flag, such as FLAG_ONGOING_EVENT or FLAG_ONLY_ALERT_ONCE. */
    public void setFlag(int flag) {
        // Flags only accumulate; no method clears one.
        flags |= flag;
    }

    /** The text, cut to the length a notification keeps. */
    public static CharSequence limitCharSequenceLength(CharSequence text) {
        // Null and short texts are returned unchanged.
        return text != null && text.length() > MAX_TEXT_LENGTH ? text.subSequence(0, MAX_TEXT_LENGTH) : text;
    }

    public Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setCategory(category)
                .setLocalOnly(localOnly);
        for (NotificationAction action : actions) {
            builder.addAction(new Notification.Action.Builder(action.icon, action.title, action.intent).build());
        }
        Notification built = builder.build();
        built.flags |= flags;
        return built;
    }
}
