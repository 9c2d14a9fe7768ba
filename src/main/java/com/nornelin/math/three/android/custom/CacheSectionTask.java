package com.nornelin.math.three.android.custom;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.interfaces.CacheResponse;
import com.nornelin.math.three.android.objects.Section;

import java.util.ArrayList;

/**
 * Reads a cached sections file (a JSON array of Section) off the UI thread and hands the list to
 * the callback on the UI thread. A missing, empty or unreadable file gives an empty list, never
 * null, so the caller can go to the server instead.
 */
public class CacheSectionTask extends AsyncTask<String, Void, ArrayList<Section>> {

    private static final String TAG = "CacheSectionTask";
    private CacheResponse cacheResponse = null;
    private Activity activity = null;

    /**
     * isOnline is what the caller knows of the network; reading the cache does not depend on it,
     * so it is not kept.
     */
    public CacheSectionTask(Activity activity, CacheResponse response, boolean isOnline) {
        this.activity = activity;
        this.cacheResponse = response;
    }

    @Override
    protected ArrayList<Section> doInBackground(String... fileNames) {
        ArrayList<Section> sections = null;
        String json = Helpers.getData(activity, fileNames[0]);
        if (json != null && !json.trim().isEmpty()) {
            try {
                sections = new Gson().fromJson(json, new TypeToken<ArrayList<Section>>() {}.getType());
            } catch (JsonParseException e) {
                Log.e(TAG, fileNames[0] + " " + e.toString());
            }
        }
        return sections != null ? sections : new ArrayList<Section>();
    }

    @Override
    protected void onPostExecute(ArrayList<Section> sections) {
        // A screen that has finished meanwhile (signed out on an expired token) gets no result.
        if (activity.isFinishing()) return;
        cacheResponse.processFinishCache(sections);
    }
}
