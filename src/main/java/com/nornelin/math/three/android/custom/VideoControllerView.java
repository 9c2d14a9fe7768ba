/*
 * Builds the player's control overlay in code and keeps it in step with the
 * MediaPlayerControlListener it drives. Builder collects the options, and build adds the overlay
 * to the anchor, hidden; toggleControllerView then shows or hides it. While it shows, mTick
 * reposts itself every TICK ms to refresh the bar, times and icon. It hides the overlay once
 * mHideAt has passed while the video plays and nobody drags. Every touch or control use pushes
 * mHideAt back through keepShowing. A GestureDetector turns touches into the VideoGestureListener
 * calls.
 */
package com.nornelin.math.three.android.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nornelin.math.three.android.interfaces.VideoGestureListener;

import java.util.Locale;

/**
 * Video controls drawn over an anchor FrameLayout: a top bar with the exit button and the title,
 * a bottom bar with play/pause, the current time, the seek bar, the total time and the full
 * screen button. Every control calls the MediaPlayerControlListener. While the controls show,
 * vertical swipes change the brightness (left half) or the volume (right half), horizontal swipes
 * seek and a tap hides them; they hide by themselves after HIDE_DELAY while the video plays.
 */
public class VideoControllerView extends FrameLayout implements VideoGestureListener {
    private static final String TAG = "VideoControllerView";
    /**
     * Milliseconds the overlay stays up after the last touch or control use.
     */
    private static final int HIDE_DELAY = 3000;
    /**
     * Milliseconds between mTick refreshes.
     */
    private static final int TICK = 1000;
    /**
     * Milliseconds moved per horizontal swipe step.
     */
    private static final int SEEK_STEP = 5000;
    /**
     * Which half a vertical swipe began in: the left half sets brightness, the right half sets
     * volume.
     */
    private static final int SIDE_LEFT = 0;
    private static final int SIDE_RIGHT = 1;
    /**
     * An ARGB colour: black at 0x99 alpha behind both bars.
     */
    private static final int BAR_COLOR = 0x99000000;

    /**
     * The player the controls drive.
     */
    public interface MediaPlayerControlListener {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int position);

        boolean isPlaying();

        boolean isComplete();

        int getBufferPercentage();

        boolean isFullScreen();

        void toggleFullScreen();

        void exit();
    }

    /**
     * Every option has a default: an empty title and all three gestures on. Icon ids default to 0,
     * which makeButton and the icon updates skip, leaving that button's image unset or unchanged.
     */
    public static class Builder {
        private Activity activity;
        private MediaPlayerControlListener listener;
        private String title = "";
        /**
         * Optional. When it is set and laid out, vertical swipes are measured against its height.
         */
        private SurfaceView surfaceView;
        private boolean canControlBrightness = true;
        private boolean canControlVolume = true;
        private boolean canSeekVideo = true;
        private int exitIcon;
        private int pauseIcon;
        private int playIcon;
        private int shrinkIcon;
        private int stretchIcon;

        public Builder(Activity activity, MediaPlayerControlListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        public Builder withVideoTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withVideoSurfaceView(SurfaceView surfaceView) {
            this.surfaceView = surfaceView;
            return this;
        }

        public Builder canControlBrightness(boolean can) {
            this.canControlBrightness = can;
            return this;
        }

        public Builder canControlVolume(boolean can) {
            this.canControlVolume = can;
            return this;
        }

        public Builder canSeekVideo(boolean can) {
            this.canSeekVideo = can;
            return this;
        }

        public Builder exitIcon(int drawableId) {
            this.exitIcon = drawableId;
            return this;
        }

        public Builder pauseIcon(int drawableId) {
            this.pauseIcon = drawableId;
            return this;
        }

        public Builder playIcon(int drawableId) {
            this.playIcon = drawableId;
            return this;
        }

        public Builder shrinkIcon(int drawableId) {
            this.shrinkIcon = drawableId;
            return this;
        }

        public Builder stretchIcon(int drawableId) {
            this.stretchIcon = drawableId;
            return this;
        }

        /**
         * Adds the controls over the whole anchor. They stay hidden until the caller shows them.
         */
        public VideoControllerView build(FrameLayout anchor) {
            VideoControllerView view = new VideoControllerView(this);
            anchor.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }
    }

    private final Activity mActivity;
    private final MediaPlayerControlListener mPlayerControlListener;
    private final SurfaceView mSurfaceView;
    private final boolean mCanControlBrightness;
    private final boolean mCanControlVolume;
    private final boolean mCanSeekVideo;
    private final int mPauseIcon;
    private final int mPlayIcon;
    private final int mShrinkIcon;
    private final int mStretchIcon;

    private ImageButton mPauseButton;
    private ImageButton mFullScreenButton;
    private TextView mCurrentTime;
    private TextView mEndTime;
    private SeekBar mSeekBar;
    /**
     * True while the user drags the seek bar. setProgress and the auto-hide in mTick both wait
     * until it ends.
     */
    private boolean mDragging;
    /**
     * The uptime in ms after which mTick may hide the overlay.
     */
    private long mHideAt;

    private GestureDetector mGestureDetector;
    /**
     * mScrollDecided and mScrollVertical fix a swipe's direction from its first scroll event until
     * the next touch down.
     */
    private boolean mScrollDecided;
    private boolean mScrollVertical;
    /**
     * Finger travel not yet turned into seek steps; rightwards is positive.
     */
    private float mHorizontalDistance;
    /**
     * The volume as a float during a swipe, so small steps add up instead of being lost to
     * rounding. A value of -1 means it is read from AudioManager on the next step.
     */
    private float mVolume = -1;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // A hidden overlay stops ticking; show posts the tick again.
            if (getVisibility() != VISIBLE) return;
            // A paused video or an ongoing drag keeps the overlay up however long ago the last
            // touch was.
            if (!mDragging && mPlayerControlListener.isPlaying() && SystemClock.uptimeMillis() >= mHideAt) {
                hide();
                return;
            }
            setProgress();
            updatePausePlay();
            postDelayed(this, TICK);
        }
    };

    private VideoControllerView(Builder builder) {
        super(builder.activity);
        mActivity = builder.activity;
        mPlayerControlListener = builder.listener;
        mSurfaceView = builder.surfaceView;
        mCanControlBrightness = builder.canControlBrightness;
        mCanControlVolume = builder.canControlVolume;
        mCanSeekVideo = builder.canSeekVideo;
        mPauseIcon = builder.pauseIcon;
        mPlayIcon = builder.playIcon;
        mShrinkIcon = builder.shrinkIcon;
        mStretchIcon = builder.stretchIcon;
        // The views are built before the overlay is set to GONE, so it starts hidden with every
        // control in place.
        buildViews(builder.activity, builder.title, builder.exitIcon);
        mGestureDetector = new GestureDetector(builder.activity, new GestureListener());
        setVisibility(GONE);
    }

    private void buildViews(Context context, String title, int exitIcon) {
        LinearLayout topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(BAR_COLOR);
        // The exit button only calls the listener; leaving the screen is the listener's job.
        ImageButton exitButton = makeButton(context, exitIcon, "Thoát");
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayerControlListener.exit();
            }
        });
        topBar.addView(exitButton);
        TextView titleText = makeText(context, 16);
        titleText.setText(title);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the title the rest of the bar after the exit button. A long
        // title ends in an ellipsis.
        topBar.addView(titleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(topBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bottomBar = new LinearLayout(context);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setBackgroundColor(BAR_COLOR);
        // This starts with the play icon; updatePausePlay swaps it once the player state is read.
        mPauseButton = makeButton(context, mPlayIcon, "Phát / Tạm dừng");
        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayerControlListener.isPlaying()) {
                    mPlayerControlListener.pause();
                } else {
                    mPlayerControlListener.start();
                }
                // The icon follows the player's state as read again after the call.
                updatePausePlay();
                keepShowing();
            }
        });
        bottomBar.addView(mPauseButton);
        mCurrentTime = makeText(context, 12);
        mCurrentTime.setText(stringForTime(0));
        bottomBar.addView(mCurrentTime);
        mSeekBar = new SeekBar(context);
        // Disabled when seeking is off, and onProgressChanged checks the flag as well.
        mSeekBar.setEnabled(mCanSeekVideo);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and each drag step seeks at once, not only on release.
                // setProgress moving the bar from code passes fromUser false and so does not seek
                // the player.
                if (!fromUser || !mCanSeekVideo) return;
                mPlayerControlListener.seekTo(progress);
                mCurrentTime.setText(stringForTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops setProgress and the auto-hide from overriding the drag.
                mDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                // The hide timer starts over from the release.
                keepShowing();
            }
        });
        bottomBar.addView(mSeekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mEndTime = makeText(context, 12);
        mEndTime.setText(stringForTime(0));
        bottomBar.addView(mEndTime);
        mFullScreenButton = makeButton(context, mStretchIcon, "Toàn màn hình");
        mFullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener switches first, so toggleFullScreen below reads its new state when
                // picking the icon.
                mPlayerControlListener.toggleFullScreen();
                toggleFullScreen();
                keepShowing();
            }
        });
        bottomBar.addView(mFullScreenButton);
        addView(bottomBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private ImageButton makeButton(Context context, int icon, String description) {
        ImageButton button = new ImageButton(context);
        // An icon id of 0 leaves the button without an image.
        if (icon != 0) button.setImageResource(icon);
        button.setContentDescription(description);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int size = dp(40);
        int pad = dp(6);
        button.setPadding(pad, pad, pad, pad);
        button.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return button;
    }

    private TextView makeText(Context context, int sp) {
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        int pad = dp(4);
        text.setPadding(pad, 0, pad, 0);
        return text;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Shows the controls when they are hidden, and hides them when they show.
     */
    public void toggleControllerView() {
        if (getVisibility() == VISIBLE) {
            hide();
        } else {
            show();
        }
    }

    private void show() {
        setVisibility(VISIBLE);
        // refresh redraws every control, restarts the hide timer and starts mTick.
        refresh();
    }

    private void hide() {
        // Stops the tick, so a hidden overlay does no work until show.
        removeCallbacks(mTick);
        setVisibility(GONE);
    }

    /**
     * Called once the player is prepared: the seek bar spans the video's duration and the total
     * time shows.
     */
    public void updateDurationAfterLoaded() {
        // The total time shows from here on, and refresh sets the seek bar's max to the same
        // duration.
        mEndTime.setText(stringForTime(mPlayerControlListener.getDuration()));
        refresh();
    }

    /**
     * Brings the stretch/shrink icon in line with the listener's full screen state. Callers call
     * it right after they toggle their own full screen.
     */
    public void toggleFullScreen() {
        int icon = mPlayerControlListener.isFullScreen() ? mShrinkIcon : mStretchIcon;
        // An icon id of 0 keeps the current image.
        if (icon != 0) mFullScreenButton.setImageResource(icon);
    }

    private void refresh() {
        setProgress();
        updatePausePlay();
        toggleFullScreen();
        keepShowing();
        // Removing first leaves a single pending tick when refresh runs while one is already
        // queued.
        removeCallbacks(mTick);
        postDelayed(mTick, TICK);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a queued tick so it does not run after the view leaves the window.
        removeCallbacks(mTick);
        super.onDetachedFromWindow();
    }

    private void keepShowing() {
        // Each call sets the hide time HIDE_DELAY ms past now, and mTick compares uptime against
        // it.
        mHideAt = SystemClock.uptimeMillis() + HIDE_DELAY;
    }

    private void updatePausePlay() {
        int icon = mPlayerControlListener.isPlaying() ? mPauseIcon : mPlayIcon;
        // An icon id of 0 keeps the current image.
        if (icon != 0) mPauseButton.setImageResource(icon);
    }

    private void setProgress() {
        if (mDragging) return;
        // Negative values count as 0, and position is capped at duration, keeping progress inside
        // the bar's range.
        int duration = Math.max(0, mPlayerControlListener.getDuration());
        int position = Math.max(0, mPlayerControlListener.getCurrentPosition());
        mSeekBar.setMax(duration);
        mSeekBar.setProgress(Math.min(position, duration));
        // Example: a duration of 60000 ms buffered to 25 percent gives 15000. The product is an
        // int, so this holds for durations up to 21474836 ms.
        mSeekBar.setSecondaryProgress(duration * mPlayerControlListener.getBufferPercentage() / 100);
        mCurrentTime.setText(stringForTime(position));
    }

    private static String stringForTime(int timeMs) {
        // Example: 3725000 ms is 3725 s, which shows as 1:02:05, while 65000 ms shows as 01:05.
        // Negative times show as 00:00, and Locale.US keeps ASCII digits.
        int totalSeconds = Math.max(0, timeMs) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A new touch resets the swipe direction, the seek remainder and the cached volume, so
        // each swipe starts fresh.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mScrollDecided = false;
            mHorizontalDistance = 0;
            mVolume = -1;
        }
        // keepShowing after every event keeps the overlay up while a finger moves. Returning true
        // claims the gesture, so its later events come here too.
        mGestureDetector.onTouchEvent(event);
        keepShowing();
        return true;
    }

    /**
     * percent is the part of the video's height swiped, upwards positive.
     */
    @Override
    public void onVerticalScroll(float percent, int side) {
        // Brightness goes on this window's attributes, so only this window changes.
        if (side == SIDE_LEFT && mCanControlBrightness) {
            WindowManager.LayoutParams attributes = mActivity.getWindow().getAttributes();
            // A negative screenBrightness means the window follows the system setting, and the
            // swipe then starts from half brightness.
            float brightness = attributes.screenBrightness < 0 ? 0.5f : attributes.screenBrightness;
            // Clamped to 0.01 to 1. Example: from 0.5, a swipe up a fifth of the height (percent
            // 0.2) gives 0.7.
            attributes.screenBrightness = Math.max(0.01f, Math.min(1f, brightness + percent));
            mActivity.getWindow().setAttributes(attributes);
        } else if (side == SIDE_RIGHT && mCanControlVolume) {
            AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) return;
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Read once per swipe; later steps build on the float kept in mVolume.
            if (mVolume < 0) mVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Example: with a max of 15, a current 7 and percent 0.1, mVolume becomes 8.5 and the
            // stream is set to Math.round(8.5f) = 9.
            mVolume = Math.max(0, Math.min(max, mVolume + percent * max));
            // Flags 0 sets the volume without asking for the system volume panel.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(mVolume), 0);
        }
    }

    @Override
    public void onHorizontalScroll(boolean isRight) {
        if (!mCanSeekVideo) return;
        int duration = mPlayerControlListener.getDuration();
        // Example: at 3000 ms a backward step aims at -2000 and is clamped to 0; forward steps
        // past the end stop at duration.
        int position = mPlayerControlListener.getCurrentPosition() + (isRight ? SEEK_STEP : -SEEK_STEP);
        mPlayerControlListener.seekTo(Math.max(0, Math.min(duration, position)));
        // The bar moves at once rather than at the next tick.
        setProgress();
    }

    @Override
    public void onSingleTap() {
        // A GONE view gets no touches, so a tap arrives here only while the overlay shows, and the
        // toggle hides it.
        toggleControllerView();
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector go on to report the scrolls and taps that
            // follow.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onSingleTap();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Without the start event, the side of the screen the swipe began on cannot be told.
            if (e1 == null) return false;
            if (!mScrollDecided) {
                mScrollDecided = true;
                // The first scroll event fixes the direction for the rest of the swipe, so one
                // swipe never mixes volume or brightness with seeking.
                mScrollVertical = Math.abs(distanceY) > Math.abs(distanceX);
            }
            if (mScrollVertical) {
                // Falls back to this view's height when no surface was given or it has no height
                // yet.
                int height = mSurfaceView != null && mSurfaceView.getHeight() > 0
                        ? mSurfaceView.getHeight() : getHeight();
                if (height > 0) {
                    // distanceY is the previous y minus the new one, so moving up is positive, and
                    // the side comes from where the swipe began. Example: 50 px up on a 500 px
                    // surface gives 0.1.
                    onVerticalScroll(distanceY / height, e1.getX() < getWidth() / 2f ? SIDE_LEFT : SIDE_RIGHT);
                }
            } else {
                // One seek step per this much finger travel; moving right gives a negative distanceX.
                float step = dp(32);
                // Example: with a step of 64 px, 150 px of travel to the right gives two forward
                // seeks and keeps 22 px for the next events.
                mHorizontalDistance -= distanceX;
                while (mHorizontalDistance >= step) {
                    mHorizontalDistance -= step;
                    onHorizontalScroll(true);
                }
                while (mHorizontalDistance <= -step) {
                    mHorizontalDistance += step;
                    onHorizontalScroll(false);
                }
            }
            return true;
        }
    }
}
