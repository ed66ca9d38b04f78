/* Stand-in for the push service's SDK (see OneSignal): how a notification was opened. */
package com.onesignal;

public class OSNotificationAction {
    public enum ActionType { Opened, ActionTaken }

    public ActionType type;

    OSNotificationAction(ActionType type) {
        this.type = type;
    }
}
