/*
 * Shows a course's video sections in a list, loading them first from a per-course JSON cache file
 * and otherwise from the sections web API. onCreate reuses Globals.videos when it holds entries,
 * or else starts getLocalVideos, whose result arrives in processFinishCache. An empty cache there
 * falls through to GetRemoteVideos, which also runs on pull-to-refresh and rewrites the cache
 * file. Every path fills the single videos list in place, and VideoAdapter renders that same list,
 * so notifyDataSetChanged is enough to show new data. The isDataLoading flag is raised while a
 * load runs and blocks new refreshes and row taps until a result or error clears it.
 */
package com.nornelin.math.three.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.custom.CacheSectionTask;
import com.nornelin.math.three.android.custom.GZipRequest;
import com.nornelin.math.three.android.custom.TopToast;
import com.nornelin.math.three.android.interfaces.CacheResponse;
import com.nornelin.math.three.android.objects.Section;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoLibraryActivity extends AppCompatActivity implements CacheResponse {
    private final String TAG = "VideoLib";
    private VideoLibraryActivity activity;
    private Resources resources;

    private ListView videoList;
    private TextView videosWarning;
    /**
     * Holds the list the adapter reads; loaders clear and refill it rather than replacing it, so
     * the adapter keeps seeing the current entries.
     */
    private ArrayList<Section> videos = new ArrayList<>();
    private int courseId;
    protected VideoAdapter videoAdapter;
    public TopToast topToast;

    /**
     * True from the start of a cache or network load until its result or error is handled; refresh
     * gestures and row clicks are ignored meanwhile.
     */
    private boolean isDataLoading = false;
    private SwipeRefreshLayout vSwipeRefreshLayout;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_library);
        setTitle(R.string.nav_video_string);
        setActionBar();
        activity = this;

        getIntent();

        // When Globals.videos is set, this field refers to that same list object, so the later
        // clear and addAll calls also change the global list.
        videos = Globals.videos != null ? Globals.videos : new ArrayList<Section>();
        // The course id chooses both the cache file name and the courseId query value, so it is
        // read before any load starts.
        courseId = Globals.profile.getCourseId();
        Log.e("VideoLib", "Globals.profile.getCourseId()" + Globals.profile.getCourseId());

        topToast = new TopToast(this, Toast.LENGTH_SHORT);

        videoList = (ListView) findViewById(R.id.video_list);
        videosWarning = (TextView) findViewById(R.id.videos_warnning_text);
        vSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_videolibrary_swipe);
        vSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorAccent,
                android.R.color.holo_red_light,
                R.color.speakerColor);
        vSwipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        vSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a load is still running only shows the gesture's spinner; no second
                // request is queued.
                if (!isDataLoading) {
                    isDataLoading = true;
                    videosWarning.setVisibility(View.INVISIBLE);
                    vSwipeRefreshLayout.setRefreshing(true);
                    showTopMessage("Cập nhật thư viện video", false);

                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 500 ms after the gesture, once the warning is hidden and the
                            // spinner and top message are showing.
                            GetRemoteVideos();
                        }
                    }, 500);
                }
            }
        });

        // Data already in memory is shown without touching the cache or network; an empty list
        // goes to the cache first.
        if (videos != null && videos.size() > 0) {
            if (videoAdapter == null) {
                videoAdapter = new VideoAdapter(this, videos);
                videoList.setAdapter(videoAdapter);
            }
        }
        else getLocalVideos();
    }

    public void setActionBar() {
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0f);
        } catch (Exception ex) {
            Log.e("VideoLibException", ex.toString());
        }
    }

    public void showTopMessage(String message, boolean isError)
    {
        if (isError) topToast.setBackColor(R.color.red);
        else topToast.setBackColor(R.color.web_color);
        topToast.show(message);
    }

    /**
     * Reads the cached sections on the thread pool; this activity is passed as the CacheResponse
     * listener, and processFinishCache handles the list it hands back.
     */
    public void getLocalVideos() {
        vSwipeRefreshLayout.setRefreshing(true);
        CacheSectionTask cacheTask = new CacheSectionTask(this, this, Globals.checkInternet());
        // The file name matches the one GetRemoteVideos writes, e.g. course 7 reads
        // "video_math_three7.json".
        cacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "video_math_three" + courseId + ".json");
        isDataLoading = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void processFinishCache(ArrayList<Section> output) {
        Log.e(TAG, "VideoCache " + courseId);
        // A non-empty cached list is shown and ends loading; a null or empty one keeps
        // isDataLoading set and the spinner on while GetRemoteVideos fetches from the server.
        if (output != null && output.size() > 0) {
            videos.clear();
            videos.addAll(output);
            if (videoAdapter == null) {
                videoAdapter = new VideoAdapter(this, videos);
                videoList.setAdapter(videoAdapter);
            }
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoAdapter.notifyDataSetChanged();
                    }
                });
            }
            videoList.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            isDataLoading = false;
            vSwipeRefreshLayout.setRefreshing(false);
        }
        else {
            GetRemoteVideos();
            vSwipeRefreshLayout.setRefreshing(true);
            isDataLoading = true;
        }
    }

    /**
     * The position indexes videos, the same list the adapter draws from, so a row's position
     * selects its Section, which is passed to VideoActivity as the "video" extra.
     */
    public void openVideo(int position) {
        final Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra("video", videos.get(position));
        startActivity(intent);
    }

    /**
     * Renders each Section as a row with a title and an image; it holds a reference to the
     * activity's videos list, not a copy.
     */
    public class VideoAdapter extends BaseAdapter {
        private VideoLibraryActivity activity;
        private ArrayList<Section> arrayList;
        private LayoutInflater inflater=null;

        VideoAdapter(VideoLibraryActivity activity, ArrayList<Section> sections) {
            this.activity = activity;
            this.arrayList = sections;
            inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (arrayList.size() <= 0)
                return 0;
            return arrayList.size();
        }

        /**
         * Returns the position itself rather than the Section; openVideo looks the Section up by
         * position instead.
         */
        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup viewGroup) {
            ViewHolder holder;
            // A row is inflated only when ListView offers none to recycle; the ViewHolder stored
            // in the row's tag lets recycled rows skip findViewById.
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.video_list_item, null);
                holder = new ViewHolder();
                holder.videoName = (TextView) itemView.findViewById(R.id.video_item_name);
                holder.videoImage = (ImageView) itemView.findViewById(R.id.video_item_image);

                itemView.setTag(holder);
            }
            else {
                holder = (ViewHolder) itemView.getTag();
            }

            if (arrayList.size() > 0) {
                // Titles lose every "VIDEO:" marker and the surrounding spaces, e.g. "VIDEO:
                // Lesson 1" shows as "Lesson 1".
                Section section = arrayList.get(position);

                // Set video title
                holder.videoName.setText(section.getName().replace("VIDEO:" ,"").trim());

                try {
                    // MetaData is parsed as a JSON object, and its PosterUrl is used before
                    // ImageUrl. If parsing fails, ImageUrl is loaded, so a recycled row does not
                    // keep the picture it showed before.
                    JSONObject metaData = new JSONObject(section.getMetaData());
                    String imageUrl = metaData.has("PosterUrl") ? metaData.getString("PosterUrl") : section.ImageUrl;
                    Helpers.loadImageFree(activity, holder.videoImage, imageUrl, R.drawable.image_loading_bg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Helpers.loadImageFree(activity, holder.videoImage, section.ImageUrl, R.drawable.image_loading_bg);
                }

                // A fresh listener is bound on every call, so a recycled row opens the item at its
                // current position, not the one it first showed.
                itemView.setOnClickListener(new OnClickListener(position));
            }
            return itemView;
        }

        private class OnClickListener implements View.OnClickListener {
            private int itemPosition;

            public OnClickListener(int position) {
                itemPosition = position;
            }

            @Override
            public void onClick(View view) {
                // Taps during a load are dropped, since videos may be cleared and refilled while
                // it runs.
                if (!isDataLoading) {
                    activity.openVideo(itemPosition);
                }
            }
        }

        private class ViewHolder {
            private TextView videoName;
            private ImageView videoImage;
        }
    }

    /**
     * Requests the course's video sections from the sections API; success replaces the list and
     * rewrites the cache, while a failure keeps whatever is already shown.
     */
    public void GetRemoteVideos() {
        HashMap<String, String> hashMap = new HashMap<>();
        // Globals.token must already be set; its id is sent as the "token" parameter along with
        // the course, type and app id.
        hashMap.put("token", Globals.token.getTokenId());
        hashMap.put("courseId", courseId + "");
        hashMap.put("type", "Video");
        hashMap.put("appId","com.nornelin.math.three.android");

        String url = Helpers.encodeUrl(Helpers.SECTIONS_API , hashMap);
        // The full URL carries the token, so only the endpoint is logged
        Log.e(TAG, Helpers.SECTIONS_API);
        // The same parameter map builds the query string and is also handed to the request.
        GZipRequest stringRequest = new GZipRequest(Request.Method.GET, url, hashMap, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);
                ArrayList<Section> sections = null;
                // A null or empty body parses to null; a body that is no JSON array (an error page)
                // is logged and kept as null too, and both count as a failed load below.
                try {
                    sections = gson.fromJson(response, new TypeToken<List<Section>>() {
                    }.getType());
                } catch (JsonParseException e) {
                    Log.e(TAG, e.toString());
                }
                if (sections != null) {
                    // The raw body is written under the same file name getLocalVideos reads, e.g.
                    // course 12 gives "video_math_three12.json". It is saved once it parses, so an
                    // empty array is cached too.
                    Helpers.saveData(activity, response, "video_math_three" +courseId+ ".json");
                    if (sections.size() > 0) {
                        videos.clear();
                        videos.addAll(sections);
                        if (videoAdapter == null) {
                            videoAdapter = new VideoAdapter(activity, videos);
                            videoList.setAdapter(videoAdapter);
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    videoAdapter.notifyDataSetChanged();
                                    topToast.hide();
                                }
                            });
                        }
                        videoList.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in));
                    }
                    else {
                        // An empty array leaves the current rows in place and shows the no-videos
                        // warning instead.
                        videosWarning.setText("Khoá này chưa có video nào");
                        videosWarning.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // For a failed load, the full warning appears when nothing is listed yet.
                    // Otherwise a red toast appears over the existing list.
                    if (videos.size() <= 0) {
                        videosWarning.setText("Xảy ra lỗi khi tải.\nKiểm tra kết nối mạng và thử lại.");
                        videosWarning.setVisibility(View.VISIBLE);
                    }
                    else showTopMessage("Xảy ra lỗi khi tải.\nKiểm tra kết nối mạng và thử lại.", true);
                }
                // Reached for both parsed and unparsed bodies, so the flag and spinner reset
                // whatever the outcome.
                isDataLoading = false;
                vSwipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP error is reported like an unparsable body: the full warning
                // when the list is empty, a red toast otherwise.
                if (videos.size() <= 0) {
                    videosWarning.setText("Xảy ra lỗi khi tải.\nKiểm tra kết nối mạng và thử lại.");
                    videosWarning.setVisibility(View.VISIBLE);
                }
                else showTopMessage("Xảy ra lỗi khi tải.\nKiểm tra kết nối mạng và thử lại.", true);
                isDataLoading = false;
                vSwipeRefreshLayout.setRefreshing(false);
            }
        });
        // Volley neither stores nor serves a cached response for this request, so each refresh
        // goes to the server; offline data comes from the JSON file instead.
        stringRequest.setShouldCache(false);
        Globals.queue.add(stringRequest);
    }
}
