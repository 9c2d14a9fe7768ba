package com.nornelin.math.three.android.custom;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.interfaces.OnCacheCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Opens a sound for the player off the UI thread. The path is a local file, or an http(s) url that
 * is first kept in the disk cache (Globals.getDiskCache, keyed by the url's MD5), so a sound heard
 * again is read from there. onSuccess(FileInputStream) or onError() then runs on the UI thread.
 */
public class AudioStreamWorkerTask extends AsyncTask<String, Void, FileInputStream> {

    private static final String TAG = "AudioStreamWorkerTask";
    private OnCacheCallback onCacheCallback = null;
    private Context context = null;

    public AudioStreamWorkerTask(Context context, OnCacheCallback callback) {
        this.context = context;
        this.onCacheCallback = callback;
    }

    @Override
    protected FileInputStream doInBackground(String... params) {
        String path = params[0];
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) return fromCache(path);
            File file = new File(path.startsWith("file:") ? Uri.parse(path).getPath() : path);
            if (file.isFile()) return new FileInputStream(file);
            Log.e(TAG, "no file " + path);
        } catch (IOException e) {
            Log.e(TAG, path + " " + e.toString());
        }
        return null;
    }

    private FileInputStream fromCache(String url) throws IOException {
        String key = md5(url);
        DiskLruCache cache = Globals.getDiskCache(context);
        try {
            DiskLruCache.Snapshot snapshot = cache.get(key);
            if (snapshot == null) {
                DiskLruCache.Editor editor = cache.edit(key);
                if (editor == null) return null; // the same url is being written by another task
                if (download(url, editor)) editor.commit();
                else {
                    editor.abort();
                    return null;
                }
                snapshot = cache.get(key);
            }
            // Leaving the snapshot open keeps its stream usable; the player closes the stream.
            InputStream in = snapshot != null ? snapshot.getInputStream(0) : null;
            if (in instanceof FileInputStream) return (FileInputStream) in;
            if (in != null) in.close();
            return null;
        } finally {
            cache.close();
        }
    }

    private boolean download(String url, DiskLruCache.Editor editor) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.e(TAG, url + " status " + status);
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = editor.newOutputStream(0);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled()) return false;
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | IOException e) {
            // Every Java runtime has MD5 and UTF-8; the hash code is a stand-by key.
            return Integer.toHexString(text.hashCode());
        }
    }

    @Override
    protected void onPostExecute(FileInputStream fis) {
        if (fis != null) onCacheCallback.onSuccess(fis);
        else onCacheCallback.onError();
    }

    /**
     * A cancelled task (a newer sound replaced it) calls back nothing and closes its stream.
     */
    @Override
    protected void onCancelled(FileInputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
    }
}
