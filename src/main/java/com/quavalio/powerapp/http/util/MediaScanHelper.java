/*
 * Asks the Android media scanner to index one file path, opening a single MediaScannerConnection
 * lazily on the first request and reusing it afterwards. While the connection is not yet up, the
 * path waits in a field, and the client callback scans it once the service connects.
 */
package com.quavalio.powerapp.http.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * MediaStore와 파일시스템 동기화하기 위한 스캔요청
 */

public class MediaScanHelper {
    private MediaScannerConnection scannerConnection;
    private MediaScannerConnection.MediaScannerConnectionClient scannerClient;
    private Context context;
    private String path;

    private MediaScanHelper(Context context) {
        this.context = context;
    }

    public static MediaScanHelper create(Context context) {
        return new MediaScanHelper(context);
    }

    public void scanFile(final String path) {
        if (scannerConnection == null) {
            scannerClient = new MediaScannerConnection.MediaScannerConnectionClient() {

                @Override
                public void onScanCompleted(String path, Uri uri) {
                }

                @Override
                public void onMediaScannerConnected() {
                    // Reads the field, not a captured argument, so if several scanFile calls
                    // arrive before the connection completes, only the last path set is scanned
                    // here.
                    scannerConnection.scanFile(MediaScanHelper.this.path, null);
                }
            };
            scannerConnection = new MediaScannerConnection(context, scannerClient);
        }
        this.path = path;
        if (scannerConnection.isConnected()) {
            scannerConnection.scanFile(path, null);
        } else {
            scannerConnection.connect();
        }
    }
}
