package io.brimevo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The browser engine's reading of a file chooser's result, which Robolectric lacks (its WebView has
 * no engine behind it): the chosen file when the choice was made, none otherwise.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserResult {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        // A cancelled choice, a missing intent or an intent without data all give null, never an
        // empty array.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[] {data.getData()};
    }
}
