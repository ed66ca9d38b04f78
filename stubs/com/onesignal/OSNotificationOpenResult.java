/* Stand-in for the push service's SDK (see OneSignal): what a handler gets when a notification is opened. */
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;

    OSNotificationOpenResult(OSNotification notification) {
        this.notification = notification;
    }
}
