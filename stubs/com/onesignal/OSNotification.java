/* Stand-in for the push service's SDK (see OneSignal): a received notification. */
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;

    OSNotification(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
