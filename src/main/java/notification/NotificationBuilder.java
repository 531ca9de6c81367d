package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the fields of a notification and builds it with Notification.Builder: p holds the
 * copied Notification fields (icon), e the title, f the text, g the content intent, l the
 * category, q local-only, b the actions.
 */
public final class NotificationBuilder {
    private static final int MAX_TEXT_LENGTH = 5120;

    public final Notification p = new Notification();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public String l;
    public boolean q;
    public final List<NotificationAction> b = new ArrayList<>();
    private final Context context;
    private final String channelId;
    private int flags;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Sets a Notification flag, such as 2 (ongoing) or 8 (only alert once). */
    public void c(int flag) {
        flags |= flag;
    }

    /** The text, cut to the length a notification keeps. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > MAX_TEXT_LENGTH ? text.subSequence(0, MAX_TEXT_LENGTH) : text;
    }

    public Notification a() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(p.icon)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setCategory(l)
                .setLocalOnly(q);
        for (NotificationAction action : b) {
            builder.addAction(new Notification.Action.Builder(action.icon, action.title, action.intent).build());
        }
        Notification notification = builder.build();
        notification.flags |= flags;
        return notification;
    }
}
