// Stand-in for the push delivery service (a host service not available here): a device token,
// and the entry point by which a delivered message {type, id, title} arrives.
package com.cyrelor.push;

import android.content.Context;

import com.cyrelor.base.notifications.WorkNotification;

import java.util.Map;

public final class PushStandIn {
    private PushStandIn() {}

    public static String token(Context context) {
        return "push-stand-in:" + context.getPackageName();
    }

    public static void deliver(Context context, Map<String, String> message) {
        new WorkNotification(context, message.get("type"), message.get("id"), message.get("title")).post();
    }
}
