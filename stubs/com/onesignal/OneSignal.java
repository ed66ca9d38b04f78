/*
 * Stand-in for the push service's SDK (OneSignal), which no registry here serves and whose service
 * can't be reached. It keeps what the app registers at init(), assigns the device its user id, and
 * plays the service's one way into the app: openNotification, a tap on a notification that carries
 * additional data. Only the members that the app calls are here.
 */
package com.onesignal;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.UUID;

public class OneSignal {

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static Context appContext;
    private static NotificationOpenedHandler notificationOpenedHandler;
    private static String userId;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private NotificationOpenedHandler openedHandler;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Ignored here, unlike the real SDK, which applies it to foreground notifications.
         */
        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        // registers the app: the device keeps its user id for the process's life
        public void init() {
            appContext = context.getApplicationContext();
            notificationOpenedHandler = openedHandler;
            // Set at once; the real SDK's id stays null until the service registers the device.
            if (userId == null) {
                userId = UUID.randomUUID().toString();
            }
        }
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(new OSSubscriptionState(userId));
    }

    // The service's side: the user opens a notification. The registered handler gets the open
    // result, then the app's launcher activity comes to the front.
    public static void openNotification(JSONObject additionalData) {
        OSNotificationOpenResult result = new OSNotificationOpenResult(
                new OSNotification(new OSNotificationPayload(additionalData)));
        if (notificationOpenedHandler != null) {
            notificationOpenedHandler.notificationOpened(result);
        }

        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        appContext.startActivity(intent);
    }
}
