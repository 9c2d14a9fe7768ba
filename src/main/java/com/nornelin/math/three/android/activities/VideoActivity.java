/*
 * Plays one course video and, for a lecture, reports completion to the server when playback ends.
 * onCreate resolves the item from the intent and reads VideoUrl and PosterUrl from its metadata
 * JSON. A remote URL is first downloaded into app storage by DownloadingTask and then played from
 * disk; a local path is played directly. The MediaPlayer follows the surface lifecycle:
 * surfaceDestroyed releases it, surfaceCreated builds and prepares a new one, and onPrepared seeks
 * to currentPos. VideoControllerView drives playback through the control callbacks. On completion
 * a chain of Volley requests saves the lecture point, reloads user courses, posts the parent's
 * progress count and reloads once more.
 */
package com.nornelin.math.three.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.custom.DownloadingTask;
import com.nornelin.math.three.android.custom.GZipRequest;
import com.nornelin.math.three.android.custom.ResizeSurfaceView;
import com.nornelin.math.three.android.custom.TopToast;
import com.nornelin.math.three.android.custom.VideoControllerView;
import com.nornelin.math.three.android.interfaces.AsyncResponse;
import com.nornelin.math.three.android.objects.Item;
import com.nornelin.math.three.android.objects.Lecture;
import com.nornelin.math.three.android.objects.Section;
import com.nornelin.math.three.android.objects.Token;
import com.nornelin.math.three.android.objects.User;
import com.nornelin.math.three.android.objects.UserCourse;
import com.nornelin.math.three.android.objects.NorneLinProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends AppCompatActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, VideoControllerView.MediaPlayerControlListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener {

    private static String TEST_VIDEO = "http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4";
    private static String TAG = "VideoActivity";
    /**
     * Built in setUpVideoPlayer with this activity as its listener; onPrepared shows it, and the
     * back and completion paths toggle its fullscreen icon together with the activity's own
     * toggle.
     */
    VideoControllerView controller;
    private RequestQueue queue;
    /**
     * Self reference for the Volley listeners, where this is the anonymous listener and not the
     * activity.
     */
    private VideoActivity activity;
    /**
     * Set to null by resetPlayer, so every control method checks for null first; surfaceCreated
     * builds a new instance when it finds null.
     */
    MediaPlayer mMediaPlayer;
    ResizeSurfaceView mVideoSurface;
    private View mContentView;
    private View mLoadingView;
    /**
     * Video size reported by onVideoSizeChanged; both stay 0 until it is known, and
     * onConfigurationChanged resizes only when both are positive.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Starts as the metadata URL after Helpers.checkFileIsLocal; when a download succeeds it is
     * replaced by checkFileIsLocal's result for the same URL, which playVideo and surfaceCreated
     * pass to the player.
     */
    private String videoUrl;
    /**
     * Last path segment of videoUrl, used as the name of the downloaded file and again on a retry.
     */
    private String videoFileName;
    private String posterUrl;
    /**
     * Reported through isComplete; onCompletion sets it, while onPrepared and start clear it.
     */
    private boolean mIsComplete;
    public TopToast topToast;

    private Lecture lecture;
    /**
     * The item being played: either the "video" extra or a Section copied from the "Lecture"
     * extra.
     */
    private Section video;
    private Section currentSection;
    /**
     * Created only when a Lecture extra was given; the save requests read its course and section
     * ids.
     */
    private Item currentItem;
    private TextView videoName;
    private Button videoNextBtn;

    /**
     * Section ids of all children of the current section; GetUserCourses counts how many of them
     * the user has completed.
     */
    private ArrayList<Integer> lectureIds;
    private FrameLayout videoInfo;
    private LinearLayout videoWarning;
    private TextView videoWarningText;
    private ImageView videoPoster;
    private WebView videoDesc;

    /**
     * The metadata URL exactly as read, kept while videoUrl is rewritten; DownFile builds its
     * folder from it and the download callback resolves the local file from it.
     */
    private String mVideoUrl;
    /**
     * Playback position in milliseconds; onPause stores it and onPrepared seeks to it, so a
     * rebuilt player resumes where the old one stopped.
     */
    private int currentPos = 0;
    /**
     * Set by pause and cleared by start; onPrepared starts playback only while it is false, so a
     * player rebuilt after a pause stays paused.
     */
    private boolean isPause = false;
    /**
     * Once true, onCompletion no longer reports the lecture, and leaving fullscreen shows the next
     * button again.
     */
    private boolean isFinish = false;
    /**
     * True when the intent carries a "SectionName" extra; only its presence matters, not its
     * value.
     */
    private boolean isLecture = false;
    private int point;
    /**
     * Number of sibling lectures with a positive stored value, summed in GetUserCourses and posted
     * by SaveParentProgress.
     */
    private int parentProgress = 0;
    /**
     * Number of sibling lectures found among the user courses; GetUserCourses stops scanning once
     * it equals lectureIds.size().
     */
    private int lectureCount = 0;
    /**
     * True from the start of a download until a successful one finishes; a failed download leaves
     * it true. DeleteFile deletes only while it is true, so a completed download is kept on exit.
     */
    private boolean videoLoading = false;
    /**
     * Target file of the latest download, deleted on exit by DeleteFile while the download is
     * unfinished or has failed.
     */
    private File needDeleteFile = null;

    @SuppressLint({"RestrictedApi", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // One queue shared by all four completion requests.
        queue = Volley.newRequestQueue(this);
        activity = this;
        setActionBar();

        Intent intent = getIntent();
        if (intent.getStringExtra("SectionName") != null) {
            isLecture = true;
        }
        videoName = findViewById(R.id.activity_video_name);
        videoNextBtn = findViewById(R.id.video_activity_next_btn);
        videoNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleFinishActivity();
            }
        });
        // The "video" extra wins. Otherwise the Lecture extra is copied field by field into a
        // Section for the player and an Item for the save requests.
        video = (Section) intent.getSerializableExtra("video");
        if (video == null) {
            lecture = (Lecture) intent.getSerializableExtra("Lecture");
            if (lecture != null) {
                video = new Section();
                video.setCourseId(lecture.getCourseId());
                video.setSectionId(lecture.getSectionId());
                video.setParentId(lecture.getParentId());
                video.setDescription(lecture.getDescription());
                video.setImageUrl(lecture.getImageUrl());
                video.setName(lecture.getName());
                video.setMetaData(lecture.getMetaData());
                video.setSectionMetas(lecture.getSectionMetas());
                video.setType(lecture.getType());

                currentItem = new Item();
                currentItem.setCourseId(lecture.getCourseId());
                currentItem.setSectionId(lecture.getSectionId());
                currentItem.setParentId(lecture.getParentId());
                currentItem.setDescription(lecture.getDescription());
                currentItem.setImageUrl(lecture.getImageUrl());
                currentItem.setName(lecture.getName());
                currentItem.setMetaData(lecture.getMetaData());
                currentItem.setSectionMetas(lecture.getSectionMetas());
                currentItem.setType(lecture.getType());
            }
        }
        // The section being learned is preferred over the global section; if both are null,
        // lectureIds stays empty.
        currentSection = Globals.getCurrentSectionLearning();
        if (currentSection == null) {
            currentSection = Globals.getGlobalSection();
        }
        ArrayList<Lecture> lectures;
        if (currentSection != null) {
            lectures = currentSection.getChildren();
        } else {
            lectures = new ArrayList<>();
        }
        lectureIds = new ArrayList<>();
        for (Lecture l : lectures) {
            lectureIds.add(l.getSectionId());
        }
        // All player setup depends on a resolved item; without one the activity shows only the
        // bare layout.
        if (video != null) {
            setTitle(video.getName());
            videoName.setText(video.getName());
            topToast = new TopToast(this);
            topToast.setBackColor(R.color.red);
            // If the metadata is not valid JSON the exception is only logged, and videoUrl and
            // posterUrl keep their previous values (null on a fresh activity), which leads to the
            // error banner below.
            try {
                JSONObject object = new JSONObject(video.getMetaData());
                videoUrl = null;
                posterUrl = null;
                if (object.has("VideoUrl")) {
                    videoUrl = object.getString("VideoUrl");
                }
                if (object.has("PosterUrl")) {
                    posterUrl = object.getString("PosterUrl");
                } else {
                    // Without a PosterUrl key the section image is used as the poster.
                    posterUrl = video.ImageUrl;
                }
                mVideoUrl = videoUrl;
            } catch (Exception ex) {
                Log.e("Exception", ex.toString());
            }
            videoInfo = findViewById(R.id.activity_video_info);
            videoWarning = findViewById(R.id.activity_video_warning);
            videoWarningText = findViewById(R.id.video_warnning_text);
            videoPoster = findViewById(R.id.activity_video_poster);
            // The poster stays visible until playVideo hides it when the source is set.
            if (posterUrl != null && !posterUrl.isEmpty()) {
                videoPoster.setVisibility(View.VISIBLE);
                Helpers.loadImageFree(this, videoPoster, posterUrl, R.drawable.video_thumb_default);
            }
            videoDesc = findViewById(R.id.activity_video_desc);
            mVideoUrl = videoUrl;
            String desc = video.getDescription();
            // An empty or null description leaves the WebView unloaded. Otherwise the HTML is
            // rewritten by Helpers.changedHeaderHtml and loaded with the asset folder as base URL,
            // so relative references resolve against bundled assets.
            if (desc != null && desc.length() > 0) {
                videoDesc.getSettings().setJavaScriptEnabled(true);
                videoDesc.getSettings().setSupportZoom(false);
                videoDesc.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                videoDesc.getSettings().setDefaultTextEncodingName("utf-8");
                videoDesc.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                videoDesc.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                videoDesc.getSettings().setAppCacheEnabled(true);
                videoDesc.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                videoDesc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
                videoDesc.getSettings().setSupportZoom(false);
                videoDesc.getSettings().setUseWideViewPort(true);
                videoDesc.getSettings().setLoadWithOverviewMode(true);
                desc = Helpers.changedHeaderHtml(desc, "article");
                videoDesc.loadDataWithBaseURL("file:///android_asset/", desc, "text/html", "UTF-8", null);
            }

            mVideoSurface = findViewById(R.id.activity_video_surface);
            mContentView = findViewById(R.id.activity_video_container);
            mLoadingView = findViewById(R.id.activity_video_loading);
            mLoadingView.setVisibility(View.VISIBLE);

            // The value returned here picks the branch below: anything containing "http" is
            // downloaded first, anything else is handed straight to the player.
            videoUrl = Helpers.checkFileIsLocal(videoUrl);
            setUpVideoPlayer();
            Log.e(TAG, "videoUrl " + videoUrl);
            if (videoUrl != null && videoUrl.length() > 0) {
                // For example, ".../lessons/clip.mp4" gives "clip.mp4".
                videoFileName = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
                // A plain substring test, so both http and https URLs take the download path.
                if (videoUrl.contains("http")) {
                    Log.e(TAG, "tai video " + videoUrl);
                    Toast toast = Toast.makeText(this, "Đang nạp video...", Toast.LENGTH_SHORT);
                    toast.show();
                    DownFile(videoUrl, videoFileName);
                } else {
                    Log.e(TAG, "co video ne " + videoUrl);
                    playVideo(currentPos);
                }
            } else {
                // With no URL there is nothing to play; topToast shows an error banner after one
                // second instead.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        topToast.show("Lỗi khi tải video.\nVui lòng thoát ra và thử lại");
                    }
                }, 1000);
            }
            // Tapping the warning hides it and starts the same download again with the same URL
            // and file name.
            videoWarningText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e(TAG, "W CLICK");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoWarning.setVisibility(View.GONE);
                        }
                    });
                    DownFile(videoUrl, videoFileName);
                }
            });
        }

        Gson gson = new Gson();
        // Restores the profile saved on disk when Globals holds none. A missing or expired token
        // clears the user and opens FirstActivity, which also finishes this activity.
        if (Globals.profile == null) {
            NorneLinProfile userObj = gson.fromJson(Helpers.getData(this, "profile_math_three.json"), NorneLinProfile.class);
            if (userObj != null) {
                Globals.profile = userObj;
                if (Globals.profile.getAvatarUrl() != null) {
                    Globals.profile.getAvatarUrl();
                }
                Globals.token = gson.fromJson(Helpers.getData(this, "token_math_three.json"), Token.class);
                if (Globals.token == null || Globals.tokenIsExpired()) {
                    Globals.resetUser();
                    goFirstActivity();
                }
            }
        }

    }

    /**
     * Registers the surface callback and creates the first player. The data source is set later,
     * by playVideo or by surfaceCreated when it has to rebuild the player.
     */
    public void setUpVideoPlayer() {
        Log.e(TAG, "setUpVideoPlayer");
        mVideoSurface.getHolder().addCallback(this);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnVideoSizeChangedListener(this);

        // The controller is built into the surface container and calls back into this activity for
        // play, pause, seek, fullscreen and exit.
        controller = new VideoControllerView.Builder(this, this)
                .withVideoTitle(video.getName())
                .withVideoSurfaceView(mVideoSurface)
                .canControlBrightness(true)
                .canControlVolume(true)
                .canSeekVideo(true)
                .exitIcon(R.drawable.ic_arrow_back_white_48dp)
                .pauseIcon(R.drawable.ic_pause_white_24dp)
                .playIcon(R.drawable.ic_play_white_24dp)
                .shrinkIcon(R.drawable.ic_fullscreen_exit_white_48dp)
                .stretchIcon(R.drawable.ic_fullscreen_white_48dp)
                .build((FrameLayout) findViewById(R.id.activity_surface_container));
        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Returning false leaves the touch unconsumed after the controller's visibility has been
        // toggled.
        mVideoSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                controller.toggleControllerView();
                return false;
            }
        });
    }

    public void playVideo(int currentPos) {
        // Does nothing once the player has been released. A player that surfaceCreated rebuilt
        // already has its source, so setting it again fails and is only logged.
        if (mMediaPlayer != null) {
            try {
                videoPoster.setVisibility(View.GONE);
                mMediaPlayer.setDataSource(this, Uri.parse(videoUrl));
                mMediaPlayer.prepareAsync();
                // onPrepared seeks there and starts once the player is ready.
                this.currentPos = currentPos;
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void DownFile(String url, String fileName) {
        // The folder mirrors the directory part of mVideoUrl under "unzipped", including the
        // trailing slash. For example, "/videos/clip.mp4" gives "<filesDir>/unzipped/videos/". The
        // url argument itself only reaches DownloadingTask.
        String unzipFolder = getFilesDir().toString() + "/unzipped" + mVideoUrl.substring(0, mVideoUrl.lastIndexOf("/") + 1);
        File file = new File(unzipFolder);
        Log.e(TAG, "file=" + file.getAbsolutePath());
        if (!file.exists()) {
            file.mkdirs();
        }
        File outputFile = new File(file, fileName);
        Log.e(TAG, "output file =" + outputFile.getAbsolutePath());
        // Recorded before the download starts, so leaving early can remove a partial file.
        needDeleteFile = outputFile;
        //Create New Download Task-----------------------------------------------------------------
        DownloadingTask downloadingTask = new DownloadingTask(url, fileName, file, new AsyncResponse() {
            @Override
            public void processFinish(String[] output) {
                Log.e(TAG, "output " + output[0]);
                // A first result of "done" (case-insensitive) means success: the path is resolved
                // again from mVideoUrl and playback starts after 250 ms from currentPos. Any other
                // result shows the warning after two seconds, and tapping it retries.
                if (output[0].equalsIgnoreCase("done")) {
                    videoUrl = Helpers.checkFileIsLocal(mVideoUrl);
                    Log.e(TAG, "Xong: " + mVideoUrl + " -#- " + videoUrl);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            videoLoading = false;
                            playVideo(currentPos);
                        }
                    }, 250);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            videoWarning.setVisibility(View.VISIBLE);
                        }
                    }, 2000);
                }
            }

            // Required by AsyncResponse; a download never produces sections, so it does nothing.
            @Override
            public void processFinish(ArrayList<Section> result) {

            }
        });
        // Set before the task runs so that exiting mid-download deletes the partial file. The
        // thread-pool executor runs the task in parallel instead of on AsyncTask's serial queue.
        videoLoading = true;
        downloadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tries three ways in turn, each only if the file still exists: File.delete, then the
     * canonical path, then Context.deleteFile by bare name, which looks only in the app's files
     * directory.
     */
    public void DeleteFile(File file) {
        if (videoLoading && file != null) {
            file.delete();
            if (file.exists()) {
                try {
                    file.getCanonicalFile().delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (file.exists()) {
                    getApplicationContext().deleteFile(file.getName());
                }
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow behaves like Back outside fullscreen: it drops an unfinished download
            // and exits.
            case android.R.id.home:
                DeleteFile(needDeleteFile);
                exit();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In fullscreen, Back only returns to portrait; the controller is toggled too so its icon
        // matches.
        if (isFullScreen()) {
            toggleFullScreen();
            controller.toggleFullScreen();
        } else {
            DeleteFile(needDeleteFile);
            exit();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        // Sizes are read from the player rather than the arguments; the surface is fitted only
        // once both are known, using the container's current size.
        mVideoHeight = player.getVideoHeight();
        mVideoWidth = player.getVideoWidth();
        if (mVideoHeight > 0 && mVideoWidth > 0) {
            mVideoSurface.adjustSize(mContentView.getWidth(), mContentView.getHeight(),
                    mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After rotation the surface is refitted to the full display size, with its own current
        // size as the content size.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            mVideoSurface.adjustSize(getDeviceWidth(this), getDeviceHeight(this),
                    mVideoSurface.getWidth(), mVideoSurface.getHeight());
        }
    }

    /**
     * Releasing and nulling the player turns every control method into a no-op until
     * surfaceCreated builds a new one.
     */
    private void resetPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * If no WindowManager is returned, the metrics stay at their defaults and 0 is returned;
     * getDeviceHeight does the same.
     */
    public static int getDeviceWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displaymetrics);
        }

        return displaymetrics.widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(displaymetrics);
        }

        return displaymetrics.heightPixels;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        Log.e(TAG, "surfaceChanged " + currentPos);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        Log.e(TAG, currentPos + " surfaceCreated " + videoUrl);
        Log.e(TAG, " surfaceCreated " + this.mMediaPlayer);
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnVideoSizeChangedListener(this);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(this, Uri.parse(videoUrl));
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnCompletionListener(this);
            }
            mMediaPlayer.setDisplay(surfaceholder);
            mMediaPlayer.prepareAsync();
        } catch (Exception exception) {
            Log.e(TAG, "surfaceCreated ex" + exception.getLocalizedMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        resetPlayer();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.e(TAG, "onPrepared " + currentPos);
        controller.setVisibility(View.VISIBLE);
        controller.updateDurationAfterLoaded();
        mLoadingView.setVisibility(View.GONE);
        mVideoSurface.setVisibility(View.VISIBLE);
        mMediaPlayer.seekTo(currentPos);
        if (!isPause) {
            mMediaPlayer.start();
        }
        mIsComplete = false;
    }

    @Override
    public int getCurrentPosition() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getDuration() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public boolean isComplete() {
        return mIsComplete;
    }

    @Override
    public int getBufferPercentage() {
        // No buffering is reported; playback is always from a local or downloaded file handled by
        // MediaPlayer.
        return 0;
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            Log.e(TAG, "pause " + mMediaPlayer.getCurrentPosition());
            mMediaPlayer.pause();
            isPause = true;
        }
    }

    @Override
    public void seekTo(int time) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(time);
        }
    }

    @Override
    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            mIsComplete = false;
            isPause = false;
        }
    }

    @Override
    public boolean isFullScreen() {
        // Fullscreen means only that landscape orientation was requested here, not the device's
        // physical orientation.
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    public void toggleActionBar(boolean show) {
        // getSupportActionBar can return null, and any exception is only logged.
        try {
            if (show) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception : " + ex.getLocalizedMessage());
        }
    }

    @Override
    public void toggleFullScreen() {
        // Going back to portrait restores the info panel, and the next button too once a lecture
        // is finished.
        if (this.isFullScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            toggleActionBar(true);
            videoInfo.setVisibility(View.VISIBLE);
            if (isFinish && isLecture) {
                videoNextBtn.setVisibility(View.VISIBLE);
            }
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            toggleActionBar(false);
            videoInfo.setVisibility(View.GONE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public void exit() {
        resetPlayer();
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Leaves fullscreen first so that the info panel and the next button shown below are
        // visible.
        mIsComplete = true;
        if (isFullScreen()) {
            toggleFullScreen();
            controller.toggleFullScreen();
        }
        Log.e(TAG, "onCompletion ac " + mediaPlayer);
        // The report runs once per activity, only for lectures, and only when the player's
        // position is above zero.
        if (!isFinish && isLecture && mMediaPlayer.getCurrentPosition() > 0 && mMediaPlayer.getCurrentPosition() == mMediaPlayer.getCurrentPosition()) {
            isFinish = true;
            saveYourAchivement(currentItem);
            Log.e(TAG, "onCompletion ac hien nut");
            videoNextBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read while the player still exists, so the position outlives the release in
        // surfaceDestroyed.
        currentPos = getCurrentPosition();
        Log.e(TAG, "onPause " + currentPos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume " + currentPos);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e(TAG, currentPos + " onRestart " + videoUrl);
    }

    public void saveYourAchivement(Item item) {
        // Without a token nothing is saved. An expired token clears the user and opens
        // FirstActivity instead.
        if (Globals.token != null) {
            if (!Globals.tokenIsExpired()) {
                SaveCourse(item);
            } else {
                Globals.resetUser();
                goFirstActivity();
            }
        }
    }

    public void goFirstActivity() {
        final Intent intent = new Intent(this, FirstActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Tells the caller through the result intent that the lecture was finished, then releases the
     * player and closes.
     */
    public void handleFinishActivity() {
        Intent intent = new Intent();
        intent.putExtra("finishLecture", true);
        setResult(RESULT_OK, intent);
        exit();
    }

    public void SaveCourse(final Item currentItem) {
        // The parameters are encoded into the URL; Volley's getParams is overridden to return an
        // empty map. A non-empty reply continues the chain with GetUserCourses.
        String urlJsonPost = Helpers.USERCOURSE_API;
        Map<String, String> params = new HashMap<>();
        params.put("courseId", String.valueOf(currentItem.getCourseId()));
        params.put("key", String.valueOf(currentItem.getSectionId()));
        // Value "1" with type "Point" marks the lecture, keyed by its own id, where
        // Globals.getPointOfLecture looks it up.
        params.put("value", "1");
        params.put("type", "Point");
        params.put("token", Globals.token.getTokenId());
        params.put("appId", "com.nornelin.math.three.android");
        urlJsonPost = Helpers.encodeUrl(urlJsonPost, params);
        Log.e(TAG, Helpers.USERCOURSE_API);
        GZipRequest request = new GZipRequest(Request.Method.POST, urlJsonPost, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);
                if (response != null && !response.isEmpty()) {
                    GetUserCourses(currentItem);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Helpers.toastVolleyMessage(error, activity);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }
        };
        request.setShouldCache(false);
        queue.add(request);//send request
    }

    public void GetUserCourses(final Item currentItem) {
        // Needs the lecture field set, since the course id comes from it. The reply is cached per
        // course, and an empty reply falls back to the cached copy. Its "User" object sets the
        // CDN, and an authenticated user reloads the profile. A JSON error is only logged and
        // counting still runs on whatever Globals holds.
        Map<String, String> params = new HashMap<>();
        params.put("token", Globals.token.getTokenId());
        params.put("courseId", String.valueOf(lecture.getCourseId()));
        params.put("type", "");
        params.put("appId", "com.nornelin.math.three.android");
        String urlUserCourses = Helpers.USERCOURSES_API;
        urlUserCourses = Helpers.encodeUrl(urlUserCourses, params);
        Log.e(TAG, Helpers.USERCOURSES_API);
        GZipRequest getUserCourses = new GZipRequest(Request.Method.GET, urlUserCourses, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);
                if (response != null && !response.isEmpty()) {
                    Helpers.saveData(activity, response, "math_three_user_courses" + Globals.profile.getCourseId() + ".json");
                } else {
                    response = Helpers.getData(activity, "math_three_user_courses" + Globals.profile.getCourseId() + ".json");
                }
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject root = new JSONObject(response);
                        Gson gson = new Gson();
                        String userData = root.getString("User");
                        User user = gson.fromJson(userData, User.class);
                        Globals.setCDN(user.getCDN());
                        if (user.isAuthenticated()) {
                            Globals.getProfile(response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Globals.report(new Exception("user " + Globals.profile.getUserName() + " cant getUserCourse"));
                    Globals.getProfile("null");
                }
                ArrayList<UserCourse> userCourses = Globals.getGlobalUserCourses();
                // Counts completed siblings. With lectureIds {5, 6, 7} and user courses 5→1 and
                // 7→0, lectureCount ends at 2 and parentProgress at 1. With no sibling ids, 0
                // equals the size, so the loop stops after the first entry.
                for (int i = 0; i < userCourses.size(); i++) {
                    if (lectureIds.contains(userCourses.get(i).getKeyValue())) {
                        if (userCourses.get(i).getDataValue() > 0) {
                            parentProgress += 1;
                        }
                        lectureCount += 1;
                    }
                    if (lectureCount == lectureIds.size()) {
                        break;
                    }
                }
                SaveParentProgress(currentItem);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Helpers.toastVolleyMessage(error, activity);
            }
        });
        getUserCourses.setShouldCache(false);
        queue.add(getUserCourses);
    }


    /**
     * Stores under the parent's id, as a "Progress" value, the number of sibling lectures found
     * completed. A non-empty reply triggers one last refresh.
     */
    public void SaveParentProgress(Item currentItem) {
        String urlJsonPost = Helpers.USERCOURSE_API;
        Map<String, String> params = new HashMap<>();
        params.put("courseId", String.valueOf(currentItem.getCourseId()));
        params.put("key", String.valueOf(lecture.getParentId()));
        params.put("value", String.valueOf(parentProgress));
        params.put("type", "Progress");
        params.put("token", Globals.token.getTokenId());
        params.put("appId", "com.nornelin.math.three.android");
        urlJsonPost = Helpers.encodeUrl(urlJsonPost, params);
        Log.e(TAG, Helpers.USERCOURSE_API);
        GZipRequest request = new GZipRequest(Request.Method.POST, urlJsonPost, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);
                if (response != null && !response.isEmpty()) {
                    GetUserCoursesAfterAll();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Helpers.toastVolleyMessage(error, activity);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }
        };
        request.setShouldCache(false);
        queue.add(request);//send request
    }

    /**
     * Refreshes the user courses once more so that Globals and the cache hold the new progress;
     * unlike GetUserCourses it counts nothing and ends the chain.
     */
    public void GetUserCoursesAfterAll() {
        Map<String, String> params = new HashMap<>();
        params.put("courseId", String.valueOf(lecture.getCourseId()));
        params.put("token", Globals.token.getTokenId());
        params.put("type", "");
        params.put("appId", "com.nornelin.math.three.android");
        String urlUserCourses = Helpers.USERCOURSES_API;
        urlUserCourses = Helpers.encodeUrl(urlUserCourses, params);
        Log.e(TAG, Helpers.USERCOURSES_API);
        GZipRequest getUserCourses = new GZipRequest(Request.Method.GET, urlUserCourses, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, response);
                if (response != null && !response.isEmpty()) {
                    Helpers.saveData(activity, response, "math_three_user_courses" + Globals.profile.getCourseId() + ".json");
                } else {
                    response = Helpers.getData(activity, "math_three_user_courses" + Globals.profile.getCourseId() + ".json");
                }
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject root = new JSONObject(response);
                        Gson gson = new Gson();
                        String userData = root.getString("User");
                        User user = gson.fromJson(userData, User.class);
                        Globals.setCDN(user.getCDN());
                        if (user.isAuthenticated()) {
                            Globals.getProfile(response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Globals.report(new Exception("user " + Globals.profile.getUserName() + " cant getUserCourse"));
                    Globals.getProfile("null");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Helpers.toastVolleyMessage(error, activity);
            }
        });
        getUserCourses.setShouldCache(false);
        queue.add(getUserCourses);
    }

    public void setActionBar() {
        // Shows the Up arrow that onOptionsItemSelected handles and removes the bar's shadow; a
        // missing action bar is only logged.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0);
        } catch (Exception ex) {
            Log.e(TAG + "Exception", ex.toString());
        }
    }
}
