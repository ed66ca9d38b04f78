package io.brimevo;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView shadow, keeping every URL the app loads or injects (javascript:), in order,
 * where the plain shadow keeps only the last one.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> loadedUrls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Keeps every call, javascript: ones included, in call order; super still records the last
        // URL that getLastLoadedUrl reads.
        loadedUrls.add(url);
        super.loadUrl(url);
    }
}
