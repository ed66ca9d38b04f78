package io.brimevo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The network as the tests see it: every https request the app sends is recorded and none reaches
 * out. The app service answers checkValidity with validityAnswer when a test sets one; every
 * other request fails as an unreachable host does.
 */
final class AppService extends URLStreamHandler {
    /**
     * Requests are added from the app's network threads while tests read, hence a copy-on-write
     * list.
     */
    static final List<String> requested = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a value set on the test thread is seen by the network thread.
     */
    static volatile String validityAnswer;

    static {
        // The factory can be set only once per JVM; a second call throws an Error, which is why it
        // sits in a static block.
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new AppService() : null);
    }

    /** Loads this class, whose static block installs the factory once for the JVM. */
    static void install() {
    }

    static boolean wasRequested(String url) throws InterruptedException {
        // Polls up to 100 × 50 ms, about 5 s, since requests are sent off the test thread.
        for (int i = 0; i < 100 && !requested.contains(url); i++) {
            Thread.sleep(50);
        }
        return requested.contains(url);
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new HttpURLConnection(url) {
            @Override
            public InputStream getInputStream() throws UnknownHostException {
                // Every request is recorded first, even one that then fails.
                requested.add(url.toString());
                // Read once so the test and the answer use the same value.
                String answer = validityAnswer;
                // Any address but checkValidity, or any request while no answer is set, fails as
                // an unknown host.
                if (answer == null || !url.toString().startsWith("https://app-service.example/checkValidity")) {
                    throw new UnknownHostException(url.getHost());
                }
                return new ByteArrayInputStream(answer.getBytes());
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }
}
