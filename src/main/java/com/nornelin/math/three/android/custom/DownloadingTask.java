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
 * GETs url into dir/fileName, which appears only once whole. The callback gets {"done"} on the UI
 * thread, or {"error"} when the request, the status or the write fails; nothing is left behind
 * then, so a later lookup does not take a broken file for a finished copy.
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
        // Written beside the copy and renamed once whole, so a copy that exists is always whole.
        File part = null;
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
            part = File.createTempFile(outputFile.getName(), ".part", dir);
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(outputFile)) throw new IOException("cannot rename " + part);
            part = null;
            return new String[]{"done"};
        } catch (IOException e) {
            Log.e(TAG, url + " " + e.toString());
            return new String[]{"error"};
        } finally {
            if (connection != null) connection.disconnect();
            if (part != null) part.delete();
        }
    }

    @Override
    protected void onPostExecute(String[] output) {
        asyncResponse.processFinish(output);
    }
}
