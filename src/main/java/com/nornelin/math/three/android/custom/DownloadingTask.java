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
 * GETs url straight into dir/fileName (the caller may delete that file if the user leaves before
 * the end). The callback gets {"done"} on the UI thread, or {"error"} when the request, the
 * status or the write fails; a failed file is deleted, so a later lookup does not take it for a
 * finished copy.
 */
public class DownloadingTask extends AsyncTask<Void, Void, String[]> {

    private static final String TAG = "DownloadingTask";
    private AsyncResponse asyncResponse = null;
    private String url = null;
    private File outputFile = null;

    public DownloadingTask(String url, String fileName, File dir, AsyncResponse response) {
        this.url = url;
        this.outputFile = new File(dir, fileName);
        this.asyncResponse = response;
    }

    @Override
    protected String[] doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        boolean opened = false;
        boolean done = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.e(TAG, url + " status " + status);
                return new String[]{"error"};
            }
            File dir = outputFile.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            InputStream in = connection.getInputStream();
            opened = true;
            OutputStream out = new FileOutputStream(outputFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            } finally {
                out.close();
                in.close();
            }
            done = true;
            return new String[]{"done"};
        } catch (IOException e) {
            Log.e(TAG, url + " " + e.toString());
            return new String[]{"error"};
        } finally {
            if (connection != null) connection.disconnect();
            if (opened && !done) outputFile.delete();
        }
    }

    @Override
    protected void onPostExecute(String[] output) {
        asyncResponse.processFinish(output);
    }
}
