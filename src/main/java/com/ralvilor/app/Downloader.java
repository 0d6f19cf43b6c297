/*
 * Turns file downloads started in the app's WebView into system DownloadManager jobs that save to
 * the public Downloads folder. When the plugin loads, it asks for storage read and write
 * permissions unless both are already granted, then installs a download listener on the bridge's
 * WebView. Each download is checked for a usable URL and for both permissions, then built into a
 * request that carries the page's cookies, the WebView user agent and a guessed file name. Each
 * rejected case and a successful enqueue are reported with a long toast.
 */
package com.ralvilor.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Logger;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;

@NativePlugin
public class Downloader extends Plugin {

    /**
     * Returns true only when both the read and the write external storage permissions are granted.
     * The download handler checks again on every download, because permissions may still be
     * missing after load.
     */
    private boolean checkPermission() {
        Activity activity = this.bridge.getActivity();
        boolean canWriteOnStorage = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean canReadOnStorage = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return canWriteOnStorage && canReadOnStorage;
    }

    /**
     * Asks for both permissions in one prompt and does not wait for the answer, so the outcome is
     * only seen later through checkPermission.
     */
    public void requestPermissions() {
        if (this.checkPermission()) return;
        this.bridge.getActivity().requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void load() {
        WebView webView = this.bridge.getWebView();
        this.requestPermissions();

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Logger.debug("onDownloadStart: URL: " +url);

                Context context = Downloader.this.bridge.getContext();

                // A null URL cannot become a request, so it is rejected before any other work.
                if (url == null) {
                    Toast.makeText(context, "URL de téléchargement non valide", Toast.LENGTH_LONG).show();
                    return;
                }

                Uri source;
                try {
                    source = Uri.parse(url);
                } catch (IllegalArgumentException e) {
                    Toast.makeText(context, "URL de téléchargement non valide '" + url + "'", Toast.LENGTH_LONG).show();
                    return;
                }

                if(!Downloader.this.checkPermission()) {
                    Toast.makeText(context, "Permission sur le stockage manquante, veuillez vérifier vos paramètres", Toast.LENGTH_LONG).show();
                    return;
                }

                DownloadManager.Request request = new DownloadManager.Request(source);
                request.setMimeType(mimetype);

                // Download using the contents of the same cookie.
                CookieManager cookieManager = CookieManager.getInstance();
                String cookies = cookieManager.getCookie(url);
                request.addRequestHeader("cookie", cookies);

                // Send the WebView's user agent
                request.addRequestHeader("User-Agent", userAgent);

                request.setDescription("Téléchargement du fichier ...");

                // The same guessed name serves as the notification title and, below, as the saved
                // file name. For example, a URL ending in report.pdf with no Content-Disposition
                // gives report.pdf.
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));

                // allowScanningByMediaScanner is deprecated from Android Q onward, so it is only
                // called on older versions.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    request.allowScanningByMediaScanner();
                }
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                // This later call replaces the earlier setting, so the notification stays visible
                // during the download and after it completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                // getSystemService can return null when the service is unavailable, so the
                // download ends here with a toast.
                if(downloadManager ==null) {
                    Toast.makeText(context, "Gestionnaire de téléchargement introuvable", Toast.LENGTH_LONG).show();
                    return;
                }

                // An IllegalArgumentException from enqueue is turned into a toast that names the
                // URL and the MIME type. The success toast below only appears once the request is
                // queued.
                try {
                    downloadManager.enqueue(request);
                } catch (IllegalArgumentException e) {
                    Toast.makeText(context, "Impossible de télécharger: '" +url + "' (" + mimetype + ")", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(context, "Téléchargement du fichier", Toast.LENGTH_LONG).show();
            }
        });
    }
}
