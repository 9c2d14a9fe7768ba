/*
 * Shows one lecture item's video with its title and HTML description, playing it through a
 * MediaPlayer drawn on a resizable surface and driven by a custom controller. onCreate parses the
 * item's metadata JSON for the url, poster, point and duration. onCreateView then plays a local
 * file at once, or downloads a remote one into the app's files directory and plays it when the
 * download reports done. The player is released when the surface is destroyed and rebuilt in
 * surfaceCreated, and currentPos (saved in onPause) and isPause carry over so onPrepared can seek
 * back and keep a user pause. Completion reveals the next button, which credits the item's point
 * to the hosting LectureActivity and moves on; the host must also implement
 * OnFragmentInteractionListener or onAttach throws.
 */
package com.nornelin.math.three.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.activities.LectureActivity;
import com.nornelin.math.three.android.custom.DownloadingTask;
import com.nornelin.math.three.android.custom.ResizeSurfaceView;
import com.nornelin.math.three.android.custom.TopToast;
import com.nornelin.math.three.android.custom.VideoControllerView;
import com.nornelin.math.three.android.interfaces.AsyncResponse;
import com.nornelin.math.three.android.objects.Item;
import com.nornelin.math.three.android.objects.Section;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the surface callback, every player listener and the controller's control
 * interface at once, so all of them share the single mMediaPlayer field and the flags below.
 */
public class VideoFragment extends Fragment
        implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, VideoControllerView.MediaPlayerControlListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener {
    private static String TAG = "VideoFragment";
    private static final String ARG_INDEX = "Index";
    private static final String ARG_ITEM = "Item";
    private static final String CSS = "video";
    private Item item;
    /**
     * Credited to the activity by the next button; stays 0 when the metadata has no "Point" key or
     * no metadata is parsed.
     */
    private int point;
    private int index;
    /**
     * Holds the raw metadata url only until onCreateView replaces it with the
     * Helpers.checkFileIsLocal result; the download callback replaces it again, and the player
     * reads it as its source.
     */
    private String videoUrl;
    private String videoFileName;
    private String posterUrl;
    private Activity activity;
    private String videoDuration;
    /**
     * Playback position in milliseconds to resume from; written by playVideo and onPause, read by
     * onPrepared when the player becomes ready.
     */
    private int currentPos = 0;

    private Button vNextButton;

    private ResizeSurfaceView mVideoSurface;
    private ImageView videoPoster;
    private View mLoadingView;
    private View mContentView;

    private TextView videoTitle;
    private WebView videoDesc;
    private String description;
    /**
     * Keeps the unconverted metadata url so DownFile can take its directory part and the download
     * callback can recompute videoUrl from it.
     */
    private String mVideoUrl;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Set by onCompletion, cleared by onPrepared and start, and reported to the controller through
     * isComplete.
     */
    private boolean mIsComplete;
    /**
     * Remembers a pause from the controller so that a player rebuilt after the surface returns is
     * prepared and seeked but not started.
     */
    private boolean isPause = false;
    /**
     * Limits the completion work in onCompletion (notifying the activity and showing the next
     * button) to one run per fragment instance.
     */
    private boolean isFinish = false;

    private FrameLayout videoInfo;
    private LinearLayout videoWarning;
    private TextView videoWarningText;
    private Button videoSkipBtn;

    VideoControllerView controller;
    MediaPlayer mMediaPlayer;
    private SurfaceHolder videoHolder;

    /**
     * Becomes true when a download starts and false only when it reports "done"; DeleteFile does
     * nothing unless it is true, so onDetach removes only a file whose download never finished.
     */
    private boolean videoLoading = false;
    private File needDeleteFile = null;

    private OnFragmentInteractionListener mListener;

    public TopToast topToast;

    public VideoFragment() {
    }

    /**
     * The item goes into the argument bundle with putSerializable, so Item has to be Serializable.
     */
    public static VideoFragment newInstance(Item item, int index) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        args.putSerializable(ARG_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
            activity = getActivity();

            try {
                Log.e(TAG, "onCreate ==== phân tách dữ liệu");
                String metaData = item.getMetaData();
                // A metadata string starting with "null" counts as no metadata, so videoUrl stays
                // null and onCreateView shows the error toast, while posterUrl stays null and the
                // poster is hidden.
                if (metaData.startsWith("null"))
                    metaData = null;
                if (metaData != null) {
                    JSONObject jsonObject = new JSONObject(metaData);
                    point = (jsonObject.has("Point")) ? jsonObject.getInt("Point") : 0;
                    videoUrl = (jsonObject.has("VideoUrl")) ? jsonObject.getString("VideoUrl") : null;
                    // Without a "PosterUrl" key the item's own image url is used as the poster.
                    posterUrl = (jsonObject.has("PosterUrl")) ? jsonObject.getString("PosterUrl") : item.getImageUrl();
                    mVideoUrl = videoUrl;

                    videoDuration = (jsonObject.has("Duration")) ? jsonObject.getString("Duration") : null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        // Resets mVideoUrl to the raw metadata url before videoUrl is converted below, so later
        // DownFile calls still see the original path.
        mVideoUrl = videoUrl;
        topToast = new TopToast(activity);
        topToast.setBackColor(R.color.red);

        vNextButton = (Button) view.findViewById(R.id.video_next_btn);
        // The listener copies index now, so it goes to the fragment after this one in the
        // activity's order.
        vNextButton.setOnClickListener(new myOnClickListener(index));

        videoPoster = (ImageView) view.findViewById(R.id.fragment_video_poster);
        if (posterUrl != null) {
            videoPoster.setVisibility(View.VISIBLE);
            Helpers.loadImageFree(activity, videoPoster, posterUrl, R.drawable.video_thumb_default);
        } else {
            videoPoster.setVisibility(View.INVISIBLE);
        }

        videoInfo = (FrameLayout) view.findViewById(R.id.fragment_video_info);
        videoWarning = (LinearLayout) view.findViewById(R.id.fragment_video_warning);
        videoWarningText = (TextView) view.findViewById(R.id.fragment_video_warning_text);
        videoSkipBtn = (Button) view.findViewById(R.id.fragment_video_skip_btn);

        videoDesc = (WebView) view.findViewById(R.id.video_desc);
        videoTitle = (TextView) view.findViewById(R.id.video_name);

        videoTitle.setText(item.getName());
        description = item.getDescription();


        // A null or empty description hides the web view instead of loading an empty page.
        if (description != null && description.length() > 0) {
            videoDesc.setVisibility(View.VISIBLE);
            videoDesc.getSettings().setJavaScriptEnabled(true);
            videoDesc.getSettings().setSupportZoom(false);
            videoDesc.getSettings().setDefaultTextEncodingName("utf-8");
            videoDesc.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            videoDesc.getSettings().setAppCacheEnabled(true);

            videoDesc.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            videoDesc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            videoDesc.getSettings().setSupportZoom(false);
            videoDesc.getSettings().setUseWideViewPort(true);
            videoDesc.getSettings().setLoadWithOverviewMode(true);

            String htmlData = Helpers.changedHeaderHtml(description, "article");
            // The asset base url lets relative links and styles in the wrapped HTML resolve to
            // files in the app's assets.
            videoDesc.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "UTF-8", null);
        } else {
            videoDesc.setVisibility(View.INVISIBLE);
        }

        mVideoSurface = (ResizeSurfaceView) view.findViewById(R.id.videoSurface);
        mContentView = view.findViewById(R.id.fragment_video_container);
        mLoadingView = view.findViewById(R.id.loading);
        mLoadingView.setVisibility(View.VISIBLE);

        // The converted url picks the path: a value containing "http" is downloaded before
        // playing, anything else goes straight to the player, and null or empty shows an error
        // toast with no player set up.
        videoUrl = Helpers.checkFileIsLocal(videoUrl);
        if (videoUrl != null && videoUrl.length() > 0) {
            // Takes the text after the last slash, e.g. "a/b/clip.mp4" gives "clip.mp4"; with no
            // slash lastIndexOf returns -1, so the whole url is used.
            videoFileName = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);

            // The player is built before either branch, so the download callback's playVideo finds
            // a player to give the source to.
            setUpVideoPlayer(view);
            if (videoUrl.contains("http")) {
                Toast.makeText(activity, "Đang nạp video!", Toast.LENGTH_SHORT).show();
                DownFile(videoUrl, videoFileName, view);
            } else {
                Log.e(TAG, "video ne " + videoUrl);
                playVideo(currentPos);
            }
        } else {
            TopToast toast = new TopToast(activity);
            toast.setBackColor(R.color.red);
            toast.show("Lỗi khi tải video.\n");
        }

        // Tapping the warning text hides the warning and retries the download with the same url
        // and file name.
        videoWarningText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoWarning.setVisibility(View.GONE);
                        }
                    });
                    DownFile(videoUrl, videoFileName, v);
                }
            }
        });

        // Skipping hides the warning and reveals the next button, so the user can move on without
        // watching.
        videoSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoWarning.setVisibility(View.GONE);

                            vNextButton.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        return view;
    }

    /**
     * Registering this fragment as the surface callback is what later triggers surfaceCreated,
     * which attaches the display and prepares the player.
     */
    public void setUpVideoPlayer(View view) {
        videoHolder = mVideoSurface.getHolder();
        videoHolder.addCallback(this);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnVideoSizeChangedListener(this);

        controller = new VideoControllerView.Builder(activity, this)
                .withVideoTitle(item.getName())
                .withVideoSurfaceView(mVideoSurface)
                .canControlBrightness(true)
                .canControlVolume(true)
                .canSeekVideo(true)
                .exitIcon(R.drawable.ic_arrow_back_white_48dp)
                .pauseIcon(R.drawable.ic_pause_white_24dp)
                .playIcon(R.drawable.ic_play_white_24dp)
                .shrinkIcon(R.drawable.ic_fullscreen_exit_white_48dp)
                .stretchIcon(R.drawable.ic_fullscreen_white_48dp)
                .build((FrameLayout) view.findViewById(R.id.videoSurfaceContainer));

        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
            e.printStackTrace();
        }
        // Any touch on the video toggles the controller; returning false leaves the event
        // unconsumed.
        mVideoSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                controller.toggleControllerView();
                return false;
            }
        });
    }

    public void playVideo(int pos) {
        try {
            videoPoster.setVisibility(View.INVISIBLE);
            // Does nothing once resetPlayer has nulled the player. The poster is hidden either
            // way. A player that surfaceCreated rebuilt already has its source, so setting it
            // again fails and is only logged.
            if (mMediaPlayer != null) {
                mMediaPlayer.setDataSource(activity, Uri.parse(videoUrl));
                mMediaPlayer.prepareAsync();
                // onPrepared seeks there and starts once the player is ready.
                currentPos = pos;
            }
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads into the files directory under "/unzipped" followed by the directory part of
     * mVideoUrl, e.g. "/lessons/3/clip.mp4" gives filesDir + "/unzipped/lessons/3/", then plays
     * the file from currentPos once the task reports success.
     */
    public void DownFile(String inputFileUrl, String outputFileName, View view) {
        String basePath = this.activity.getFilesDir().toString() + "/unzipped";
        String fileLocation = basePath + mVideoUrl.substring(0, mVideoUrl.lastIndexOf("/") + 1);
        File file = new File(fileLocation);
        Log.e(TAG, "file=" + file.getAbsolutePath());

        File output = new File(file, outputFileName);
        Log.e(TAG, "output=" + output.getAbsolutePath());

        // Both the folder and the target file must resolve inside the base folder; otherwise the
        // method only logs and returns, with no download and no warning shown.
        if (!isInsideFolder(file, basePath) || !isInsideFolder(output, basePath)) {
            Log.e(TAG, "invalid video location " + output.getAbsolutePath());
            return;
        }

        if (!file.exists()) {
            file.mkdirs();
        }

        // Recorded before the task starts, so onDetach can delete the file even if the download is
        // still running.
        needDeleteFile = output;
        final DownloadingTask downloadTask = new DownloadingTask(inputFileUrl, outputFileName, file, new AsyncResponse() {
            @Override
            public void processFinish(String[] results) {
                Log.e(TAG, "output " + results[0]);
                // Only a first result of "done" (any letter case) counts as success; anything else
                // shows the retry and skip warning after 2000 ms.
                if (results[0].equalsIgnoreCase("done")) {
                    // The url is recomputed from the raw mVideoUrl now that the file is on disk,
                    // and the player is fed that value.
                    videoUrl = Helpers.checkFileIsLocal(mVideoUrl);
                    Log.e(TAG, "mVideoUrl " + mVideoUrl + " -#- " +videoUrl);
                    videoLoading = false;
                    playVideo(currentPos);
                } else {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            videoWarning.setVisibility(View.VISIBLE);
                        }
                    }, 2000);
                }
            }

            @Override
            public void processFinish(ArrayList<Section> output) {

            }
        });



        videoLoading = true;
        // The thread pool executor lets this download run in parallel instead of queueing behind
        // other AsyncTasks on the default serial executor.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test, so
     * "base/../x" counts as outside; a failure to resolve either path also returns false.
     */
    private static boolean isInsideFolder(File file, String basePath) {
        try {
            String base = new File(basePath).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Forwards the uri to the host; does nothing after onDetach has cleared the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Removes an unfinished download as the fragment leaves its activity; see DeleteFile for
        // when this has an effect.
        DeleteFile(needDeleteFile);
    }

    /**
     * Switches the fragment layout and the controller's own full-screen state together, so the two
     * stay in step.
     */
    public void exitFullScreen() {
        if (isFullScreen()) {
            toggleFullScreen();
            controller.toggleFullScreen();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Sizes are read back from the player; a width or height of 0 means no video size is known
        // yet, and the surface is left as it is.
        mVideoHeight = mp.getVideoHeight();
        mVideoWidth = mp.getVideoWidth();
        if (mVideoHeight > 0 && mVideoWidth > 0) {
            if (mMediaPlayer != null) {
                mVideoSurface.adjustSize(mContentView.getWidth(), mContentView.getHeight(), mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Refits the surface to the device's pixel size, passing the surface's current width and
        // height as the content size; skipped until a video size has been seen.
        if (mVideoWidth > 0 && mVideoHeight > 0 && getContext() != null) {
            mVideoSurface.adjustSize(getDeviceWidth(getContext()), getDeviceHeight(getContext()), mVideoSurface.getWidth(), mVideoSurface.getHeight());
        }
    }

    /**
     * Nulling the field after release makes every null-guarded method below a no-op until
     * surfaceCreated builds a new player.
     */
    private void resetPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public static int getDeviceWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Without a window manager the metrics keep their default, so 0 is returned;
        // getDeviceHeight behaves the same way.
        if (wm != null) wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (wm != null) wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e(TAG, currentPos + " surfaceCreated " + videoUrl);
        Log.e(TAG, " surfaceCreated " + mMediaPlayer);
        try {
            // A null player means the surface was destroyed earlier, so a new one is built with
            // the same listeners and videoUrl as its source.
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnVideoSizeChangedListener(this);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(activity, Uri.parse(videoUrl));
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnCompletionListener(this);
            }
            // Both a new and an existing player get the new surface and are prepared; any
            // exception is only logged.
            mMediaPlayer.setDisplay(holder);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "surfaceCreated Exception " + e.getLocalizedMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The surface going away releases the player; the position was already stored by onPause.
        resetPlayer();
    }

    /**
     * Ends loading and resumes: e.g. after a pause at 42000 ms and a recreated surface, it seeks
     * to 42000 and, with isPause true, stays paused.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.e(TAG, "onPrepared isPause=" + isPause);
        controller.setVisibility(View.VISIBLE);
        controller.updateDurationAfterLoaded();
        mLoadingView.setVisibility(View.GONE);
        mVideoSurface.setVisibility(View.VISIBLE);
        seekTo(currentPos);
        if (!isPause)
            mMediaPlayer.start();
        mIsComplete = false;
    }

    @Override
    public int getCurrentPosition() {
        // These getters return 0 or false once the player is released, so the controller can poll
        // them between surface changes.
        if (mMediaPlayer != null) return mMediaPlayer.getCurrentPosition();
        return 0;
    }

    @Override
    public int getDuration() {
        if (mMediaPlayer != null) return mMediaPlayer.getDuration();
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return (mMediaPlayer != null && mMediaPlayer.isPlaying());
    }

    @Override
    public boolean isComplete() {
        return mIsComplete;
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            // isPause is only set when a player exists; with no player, the next onPrepared still
            // starts playback.
            isPause = true;
        }
    }

    @Override
    public void seekTo(int position) {
        if (mMediaPlayer != null) mMediaPlayer.seekTo(position);
    }

    @Override
    public void start() {
        if (mMediaPlayer != null) {
            isPause = false;
            mMediaPlayer.start();
            mIsComplete = false;
        }
    }

    @Override
    public boolean isFullScreen() {
        // Full-screen state is read from the activity's requested orientation (landscape), not
        // from any view state.
        return activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    @Override
    public void toggleFullScreen() {
        // Entering full screen hides the info panel and exiting shows it again; the activity must
        // be a LectureActivity because of the casts.
        if (isFullScreen()) {
            videoInfo.setVisibility(View.VISIBLE);
            ((LectureActivity) activity).exitFull();
        } else {
            videoInfo.setVisibility(View.GONE);
            ((LectureActivity) activity).goFull();
        }
    }

    @Override
    public void exit() {
        // Leaving from the controller releases the player; nothing here rebuilds it except a later
        // surfaceCreated.
        resetPlayer();
    }

    @Override
    public int getBufferPercentage() {
        // The controller is always given 0 as the buffered amount.
        return 0;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mIsComplete = true;
        // Drops out of full screen first, so the next button shown below is visible in the normal
        // layout.
        if (isFullScreen()) {
            toggleFullScreen();
            controller.toggleFullScreen();
        }
        Log.e(TAG, mMediaPlayer.getCurrentPosition() + " == " + mMediaPlayer.getCurrentPosition());
        // Runs once per fragment and only when the finished position is above 0: the activity is
        // told which index finished and the next button appears.
        if (!isFinish && mMediaPlayer.getCurrentPosition() > 0 && mMediaPlayer.getCurrentPosition() == mMediaPlayer.getCurrentPosition()) {
            isFinish = true;
            ((LectureActivity) activity).isLastFragment(index);
            vNextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the position before the surface is destroyed and the player released; if the
        // player is already gone, 0 is stored and playback restarts from the beginning.
        currentPos = getCurrentPosition();
        Log.e(TAG, "onPause " + currentPos);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume " + currentPos);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Moves to the next fragment after a delay, crediting this video's point to both the total and
     * the current score.
     */
    private class myOnClickListener implements View.OnClickListener {
        int index;

        myOnClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            if (VideoFragment.this.activity != null) {
                // The button stays disabled, so repeated taps cannot credit the point twice or
                // skip more than one fragment.
                v.setEnabled(false);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ((LectureActivity) activity).addTotalPoint(point);
                        ((LectureActivity) activity).addPoint(point);
                        ((LectureActivity) activity).goNextFragment(index);
                    }
                }, Helpers.DELAY_TO_NEXT_FRAG);
            }

        }
    }

    /**
     * Acts only while videoLoading is true; it tries a plain delete, then the canonical path, then
     * Context.deleteFile with the bare name, which looks only in the app's private files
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
                    Globals.instance.getApplicationContext().deleteFile(file.getName());
                }
            }
        }

    }
}
