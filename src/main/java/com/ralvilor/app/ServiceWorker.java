/*
 * Sends requests made by the WebView's service workers through the Capacitor bridge's local
 * server, so they are answered the same way as page requests. Before Android N nothing is
 * installed, because ServiceWorkerController only exists from N. Requests whose URL contains
 * index.html are logged and get an Accept header of text/html before being handed on.
 */
package com.ralvilor.app;

import android.os.Build;
import android.util.Log;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;

@NativePlugin
public class ServiceWorker extends Plugin {
    private ServiceWorkerController swController;

    private static final String TAG = "Capacitor/ServiceWorker";

    @Override
    public void load() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        interceptServiceWorkerRequests();
    }

    public void interceptServiceWorkerRequests() {
        swController = ServiceWorkerController.getInstance();
        swController.setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.contains("index.html")) {
                    Log.d(TAG, "Bypass url: " + url);
                    // Ask for an HTML response when the service worker requests index.html.
                    request.getRequestHeaders().put("Accept", "text/html");
                }
                
                // The local server's response, null included, goes back to WebView. A null
                // response lets WebView fetch the request itself.
                return bridge.getLocalServer().shouldInterceptRequest(request);
            }
        });
    }
}
