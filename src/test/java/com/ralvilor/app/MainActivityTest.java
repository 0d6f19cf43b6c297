/*
 * Tests MainActivity under Robolectric: each test sets up a fresh activity with start(), then
 * drives the WebView, service worker client, permission request or download listener it wired up,
 * and checks the results through Robolectric shadows.
 */
package com.ralvilor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import com.getcapacitor.Bridge;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both storage permissions, in the order MainActivity is expected to request them; order
     * matters because assertArrayEquals compares position by position.
     */
    private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Grants on the application's shadow, so the grant covers every activity started afterwards in
     * the same test; the storage test relies on this when its second activity asks for nothing.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class));
    }

    @Test
    public void startLoadsTheServiceWorkerPluginAndTheAppPage() {
        Bridge bridge = start().getBridge();
        assertNotNull(bridge.getPlugin("ServiceWorker"));
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void serviceWorkerRequestsAreAnsweredByTheLocalServer() throws IOException {
        String url = start().getBridge().getLocalUrl();
        // getInstance returns the shadow's single Controller, whose client field holds the client
        // that was set while the activity started.
        ShadowServiceWorkerController.Controller controller = (ShadowServiceWorkerController.Controller) ServiceWorkerController.getInstance();

        Map<String, String> headers = new HashMap<>();
        // The request carries an empty header map, and the assertion below shows the client adds
        // Accept: text/html to it for an index.html path.
        WebResourceResponse page = controller.client.shouldInterceptRequest(request(url + "/index.html", headers));
        assertEquals("text/html", headers.get("Accept"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes()).contains("<p>Ralvilor</p>"));

        Map<String, String> other = new HashMap<>(Map.of("Accept", "*/*"));
        assertNotNull(controller.client.shouldInterceptRequest(request(url + "/", other)));
        assertEquals(Map.of("Accept", "*/*"), other);
    }

    @Test
    public void storageIsAskedForOnlyWhenNotGranted() {
        PermissionsRequest asked = shadowOf(start()).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(STORAGE, asked.requestedPermissions);

        grantStorage();
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void downloadIsEnqueuedWithTheDownloadManager() {
        grantStorage();
        DownloadListener listener = shadowOf(start().getBridge().getWebView()).getDownloadListener();
        String url = "https://example.org/files/get?id=7";
        CookieManager.getInstance().setCookie(url, "session=42");
        // The quoted filename in the Content-Disposition value becomes both the title and the file
        // name under the Downloads directory; the cookie set above for this URL must be passed on
        // as a header before User-Agent.
        listener.onDownloadStart(url, "TestAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 10);

        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals("report.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        assertTrue(request.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        assertEquals(Arrays.asList(Pair.create("cookie", "session=42"), Pair.create("User-Agent", "TestAgent")), request.getRequestHeaders());
        assertEquals("Téléchargement du fichier", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedDownloadsOnlyShowAToast() {
        DownloadListener listener = shadowOf(start().getBridge().getWebView()).getDownloadListener();
        // A null URL is rejected first. Storage is never granted in this test, so the valid URL is
        // then rejected for the missing permission, and neither call enqueues a download.
        listener.onDownloadStart(null, "TestAgent", null, null, 0);
        assertEquals("URL de téléchargement non valide", ShadowToast.getTextOfLatestToast());
        listener.onDownloadStart("https://example.org/a.pdf", "TestAgent", null, "application/pdf", 0);
        assertEquals("Permission sur le stockage manquante, veuillez vérifier vos paramètres", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());
    }

    /**
     * Builds a bare GET request whose header map is the caller's own object, so a test can see any
     * changes the client makes to it.
     */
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
