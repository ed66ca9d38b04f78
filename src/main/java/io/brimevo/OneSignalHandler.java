/*
 * Copies four fields from an opened notification's additional data into shared static strings that
 * other code reads later, and initStatics clears them back to empty.
 */
package io.brimevo;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class OneSignalHandler implements OneSignal.NotificationOpenedHandler {
    public static String callback = "";
    public static String js = "";
    public static String path = "";
    public static String pathArg = "";

    /**
     * Lets callers drop values left by an earlier notification.
     */
    public static void initStatics()
    {
        js = "";
        path = "";
        pathArg = "";
        callback = "";
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {

        if (result.notification.payload.additionalData != null) {

            JSONObject values = result.notification.payload.additionalData;

            // A missing key yields null and a JSON null yields the text "null", so each field is
            // overwritten only by a real value and otherwise keeps its previous one.
            String stringJs = values.optString("js", null);
            if (stringJs != null && !stringJs.equals("null"))
                js = stringJs;


            String stringPath = values.optString("path", null);
            if (stringPath != null && !stringPath.equals("null"))
                path = stringPath;


            String stringPathArg = values.optString("pathArg", null);
            if (stringPathArg != null && !stringPathArg.equals("null"))
                pathArg = stringPathArg;

            String stringCallback = values.optString("callback", null);
            if (stringCallback != null && !stringCallback.equals("null"))
                callback = stringCallback;
        }
    }
}
