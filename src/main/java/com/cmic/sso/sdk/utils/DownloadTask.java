/*
 * A Runnable that requests a URL and streams the body into a file path, then calls exactly one
 * listener method on whichever thread ran it. Connect errors, a non-200 status and write errors
 * all end in onFailure, and there is no retry.
 */
package com.cmic.sso.sdk.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file and tells its listener how it went.
 */
public class DownloadTask implements Runnable {

    public interface DownloadListener {

        void onSuccess();

        void onFailure(Exception e);
    }

    private final String mUrl;
    private final String mPath;
    private final DownloadListener mListener;

    public DownloadTask(String url, String path, DownloadListener listener) {
        mUrl = url;
        mPath = path;
        mListener = listener;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // getResponseCode sends the request and reads the status. Any status but 200, such as
            // 204 or 404, counts as failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("download failed: HTTP " + connection.getResponseCode());
            }
            // Try-with-resources closes both streams before onSuccess runs. A failure midway can
            // leave a partly written file at mPath.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(mPath)) {
                FileUtil.copy(in, out);
            }
        } catch (Exception e) {
            mListener.onFailure(e);
            return;
        }
        // onSuccess sits outside the try, so an exception thrown by the listener is not turned
        // into a second callback through onFailure.
        mListener.onSuccess();
    }
}
