package com.ralvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import com.getcapacitor.Bridge;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static Bridge start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    @Test
    public void startLoadsTheServiceWorkerPluginAndTheAppPage() {
        Bridge bridge = start();
        assertNotNull(bridge.getPlugin("ServiceWorker"));
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void serviceWorkerRequestsAreAnsweredByTheLocalServer() throws IOException {
        String url = start().getLocalUrl();
        ShadowServiceWorkerController.Controller controller = (ShadowServiceWorkerController.Controller) ServiceWorkerController.getInstance();

        Map<String, String> headers = new HashMap<>();
        WebResourceResponse page = controller.client.shouldInterceptRequest(request(url + "/index.html", headers));
        assertEquals("text/html", headers.get("Accept"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<p>Ralvilor</p>"));

        Map<String, String> other = new HashMap<>(Map.of("Accept", "*/*"));
        assertNotNull(controller.client.shouldInterceptRequest(request(url + "/", other)));
        assertEquals(Map.of("Accept", "*/*"), other);
    }

    private static WebResourceRequest request(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
