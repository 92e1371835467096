/*
 * Starts a download for a page in the first child panel by handing it to the system
 * DownloadManager. On Android 6.0 and later, a missing storage permission makes it only request
 * that permission and return. Otherwise it runs MainActivity.FileNameTask for a file name, falling
 * back to a name guessed by URLUtil. It then builds a request that carries the page's cookies and
 * user agent, enqueues it into the public Downloads folder, shows a toast and calls resetState on
 * mChildWebView1.
 */
package com.quavalio.powerapp.dnddl214;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 자식웹뷰에서 다운로드 요청
 */
class FirstWindowDownloadListener implements DownloadListener {

    /**
     * Chrome client through which the activity, its permission calls and mChildWebView1 are
     * reached.
     */
    final MainChromeClient owner;

    FirstWindowDownloadListener(MainChromeClient owner) {
        this.owner = owner;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Context.checkSelfPermission exists only from API 23, so older devices skip straight to
        // the download. When the permission is missing, it is requested with request code 1 and
        // this call returns without enqueueing anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (owner.mainActivity.getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                owner.mainActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return;
            }
        }
        // Left empty if the task below throws or times out, which sends control to the
        // guessed-name fallback.
        String filename = "";

        // Spaces become %20 before the URL is used anywhere, so "a b.pdf" reaches the name task,
        // URLUtil and Uri.parse as "a%20b.pdf".
        url = url.replace(" ", "%20");

        AsyncTask<String, Void, String> task = new MainActivity.FileNameTask();
        task.execute(url);
        try {
            // get() waits on this (UI) thread for at most 3 seconds. On interruption, failure,
            // cancellation or a slower answer, filename keeps its initial value and the fallback
            // below applies.
            filename = task.get(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (CancellationException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }

        // A null or empty result switches to a name guessed from the URL, the Content-Disposition
        // header and the MIME type.
        if (filename == null || filename.isEmpty()) {
            filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimetype);

        // The WebView's cookies for this URL and the page's user agent are copied onto the
        // request, so the download is fetched with the same session the page used.
        String cookies = CookieManager.getInstance().getCookie(url);
        request.addRequestHeader("Cookie", cookies);
        request.addRequestHeader("User-Agent", userAgent);
        request.setDescription("Downloading File");

        request.setTitle(filename);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The notification title and the saved file share this one name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

        DownloadManager dm = (DownloadManager) owner.mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm != null) {
            dm.enqueue(request);
        }
        // The toast is shown whether or not a DownloadManager was obtained.
        Toast.makeText(owner.mainActivity.getApplicationContext(), owner.mainActivity.getString(R.string.downloading_txt), Toast.LENGTH_LONG).show();
        owner.mainActivity.mChildWebView1.resetState();

    }
}
