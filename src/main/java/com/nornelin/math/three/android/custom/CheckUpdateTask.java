package com.nornelin.math.three.android.custom;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.nornelin.math.three.android.interfaces.AsyncResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * POSTs a form (params: url, form-encoded body) and hands the reply to the callback on the UI
 * thread as {"done", body}. A failed request or a status other than 2xx gives {"error", null}, so
 * output[1] can always be read.
 */
public class CheckUpdateTask extends AsyncTask<String, Void, String[]> {

    private static final String TAG = "CheckUpdateTask";
    private AsyncResponse asyncResponse = null;

    /**
     * The request needs neither the activity nor isOnline (what the caller knows of the network;
     * the request is tried either way), so they are not kept.
     */
    public CheckUpdateTask(Activity activity, AsyncResponse response, boolean isOnline) {
        this.asyncResponse = response;
    }

    @Override
    protected String[] doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = DownloadTask.postForm(params, 30000);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.e(TAG, params[0] + " status " + status);
                return new String[]{"error", null};
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            } finally {
                in.close();
            }
            return new String[]{"done", out.toString("UTF-8")};
        } catch (IOException e) {
            Log.e(TAG, params[0] + " " + e.toString());
            return new String[]{"error", null};
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String[] output) {
        asyncResponse.processFinish(output);
    }
}
