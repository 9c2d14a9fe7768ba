package com.nornelin.math.three.android.custom;

import android.os.AsyncTask;
import android.util.Log;

import com.nornelin.math.three.android.interfaces.AsyncResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a form (params: url, form-encoded body) and streams the reply into the destination file.
 * The callback gets {"done"} on the UI thread when the whole reply is written, or null when the
 * request, the status or the write fails; a failed file is deleted.
 */
public class DownloadTask extends AsyncTask<String, Void, String[]> {

    private static final String TAG = "DownloadTask";
    private AsyncResponse asyncResponse = null;
    private File destinationFile = null;
    private boolean overwrite = true;
    private boolean cancelable = false;

    /**
     * With overwrite false, a non-empty file already at the destination counts as done and
     * nothing is downloaded.
     */
    public DownloadTask(AsyncResponse response, File destinationFile, boolean overwrite) {
        this.asyncResponse = response;
        this.destinationFile = destinationFile;
        this.overwrite = overwrite;
    }

    /**
     * A cancelable task stops writing as soon as it is cancelled, and its partial file is deleted.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    protected String[] doInBackground(String... params) {
        if (!overwrite && destinationFile.exists() && destinationFile.length() > 0)
            return new String[]{"done"};
        HttpURLConnection connection = null;
        boolean opened = false;
        boolean done = false;
        try {
            connection = postForm(params, 60000);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.e(TAG, params[0] + " status " + status);
                return null;
            }
            File parent = destinationFile.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            InputStream in = connection.getInputStream();
            opened = true;
            OutputStream out = new FileOutputStream(destinationFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelable && isCancelled()) return null;
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            done = true;
            return new String[]{"done"};
        } catch (IOException e) {
            Log.e(TAG, params[0] + " " + e.toString());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
            if (opened && !done) destinationFile.delete();
        }
    }

    /** POSTs the form params[1] (none when absent) to the url params[0]; the caller reads the answer. */
    static HttpURLConnection postForm(String[] params, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream body = connection.getOutputStream();
        body.write((params.length > 1 && params[1] != null ? params[1] : "").getBytes("UTF-8"));
        body.close();
        return connection;
    }

    @Override
    protected void onPostExecute(String[] output) {
        asyncResponse.processFinish(output);
    }
}
