/*
 * Shows one flash card of a lecture: the item's name, an HTML description in a WebView, an image,
 * a speaker button for its audio, and a Next button. onCreate reads the serialized Item from the
 * arguments and parses its metadata JSON into the media URL, image URL, point and note;
 * onCreateView then builds the view from those fields. The playing state is held in isPlaying and
 * shared by the delayed auto-play, the speaker button and the MediaPlayer completion and error
 * listeners, and toggleVolumeAnimation keeps the speaker icon in step with it. The Next button
 * reports the card's point and its index to the hosting LectureActivity.
 */
package com.nornelin.math.three.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.activities.LectureActivity;
import com.nornelin.math.three.android.objects.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FlashCardFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FlashCardFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FlashCardFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance and onCreate, so the two must stay identical.
     */
    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";
    /**
     * Stylesheet name passed to Helpers.changedHeaderHtml when the description HTML is prepared.
     */
    private static final String CSS = "flashcard";
    private static final String TAG = "FlashCardFragment";

    private Item item;
    private String mediaUrl, imageUrl, note;
    /**
     * point comes from the metadata's "Point" key and stays 0 when the key or the whole metadata
     * is missing.
     */
    private int index, point;
    /**
     * True while audio is playing; each of the speaker, completion and error handlers reads and
     * flips it.
     */
    private boolean isPlaying;

    private Activity activity;
    private ImageView fcImageView, fcSpeaker;
    private TextView fcName;
    private WebView fcDescription;
    private Button fcNextButton;
    private Animation animPulse;

    private OnFragmentInteractionListener mListener;

    public FlashCardFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param item item.
     * @param index index of item.
     *
     * @return A new instance of fragment FlashCardFragment.
     */
    public static FlashCardFragment newInstance(Item item, int index) {
        FlashCardFragment fragment = new FlashCardFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_INDEX, index);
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
                String metaData = item.getMetaData();
                // Metadata starting with the text "null" counts as none, so no field is parsed and
                // the URLs stay null and point stays 0.
                metaData = metaData.startsWith("null") ? null : metaData;
                if (metaData != null) {
                    JSONObject mObject = new JSONObject(metaData);
                    // Each key is optional; a missing key leaves that field null, or 0 for Point.
                    mediaUrl = (mObject.has("MediaUrl")) ? mObject.getString("MediaUrl") : null;
                    imageUrl = (mObject.has("ImageUrl")) ? mObject.getString("ImageUrl") : null;
                    point = (mObject.has("Point")) ? mObject.getInt("Point") : 0;
                    note = (mObject.has("Note")) ? mObject.getString("Note") : null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_flashcard, container, false);

        fcImageView = (ImageView) view.findViewById(R.id.fcImage);
        fcName = (TextView) view.findViewById(R.id.fcName);
        fcDescription = (WebView) view.findViewById(R.id.fcDescription);
        fcNextButton = (Button) view.findViewById(R.id.fcNextButton);
        fcSpeaker = (ImageView) view.findViewById(R.id.fcSpeaker);
        fcName.setText(item.getName());
        String description = item.getDescription();

        if (description != null) {
            fcDescription.getSettings().setJavaScriptEnabled(true);
            fcDescription.getSettings().setSupportZoom(false);
            fcDescription.getSettings().setDefaultTextEncodingName("utf-8");
            fcDescription.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            fcDescription.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            fcDescription.getSettings().setAppCacheEnabled(true);
            fcDescription.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            fcDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            fcDescription.getSettings().setSupportZoom(false);
            fcDescription.getSettings().setUseWideViewPort(true);
            fcDescription.getSettings().setLoadWithOverviewMode(true);
            // Relative links in the HTML resolve against the app's assets folder because of this
            // base URL.
            description = Helpers.changedHeaderHtml(description, CSS);
            fcDescription.loadDataWithBaseURL("file:///android_asset/", description, "text/html", "UTF-8", null);
        }

        // Reset on every view creation, because a recreated view starts with the play icon.
        isPlaying = false;
        final MediaPlayer.OnCompletionListener myCompleteListener = new MyCompleteListener();
        final MediaPlayer.OnErrorListener myOnError = new MyOnError();
        // Audio starts by itself 500 ms after the view is built, but only when the metadata named
        // a MediaUrl.
        if (mediaUrl != null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Helpers.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                    isPlaying = true;
                    toggleVolumeAnimation(true);
                }
            }, 500);
        }

        Helpers.loadImage(getActivity(), fcImageView, imageUrl, R.drawable.gray_image_bg);

        fcSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The speaker toggles: from idle it starts playback and shows the pause icon,
                // while playing it stops playback and shows the play icon.
                if (!isPlaying) {
                    isPlaying = true;
                    toggleVolumeAnimation(true);
                    Helpers.playAudio(mediaUrl, activity, myCompleteListener, myOnError);
                } else {
                    isPlaying = false;
                    toggleVolumeAnimation(false);
                    Helpers.stopAudio();
                }
            }
        });

        // The Next button starts disabled, dimmed to alpha 64 of 255 and tinted black, and the
        // delayed runnable below restores the accent tint, full alpha and clicks after 2000 ms.
        fcNextButton.setOnClickListener(new myOnClickListener(index));
        fcNextButton.setEnabled(false);
        fcNextButton.getBackground().setAlpha(64);
        fcNextButton.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));

        new Handler().postDelayed(new Runnable() {
            public void run() {
                fcNextButton.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.colorAccent)));
                fcNextButton.setEnabled(true);
                fcNextButton.getBackground().setAlpha(255);
            }
        }, 2000);

        ((LectureActivity) getActivity()).isLastFragment(index);
        return view;
    }

    /**
     * Forwards a URI to the host activity, and does nothing once the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Stops any audio left from a previous card before this card is attached.
        Helpers.stopAudio();

        // The host activity must implement the listener, or attaching throws at once.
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
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Collects capture group 1 of each match of the pattern, in order; an input with no match
     * gives an empty list.
     */
    private static List<String> getStringInTag(String string, Pattern regex) {
        List<String> matches = new ArrayList<>();
        Matcher m = regex.matcher(string);
        while (m.find()) {
            matches.add(m.group(1));
        }
        return matches;
    }

    /**
     * Runs when playback ends and returns the icon to play, but only if the card still thinks it
     * is playing, so a manual stop is not animated twice.
     */
    private class MyCompleteListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
            }
        }
    }

    /**
     * Returning false leaves the error unhandled, so the MediaPlayer goes on to call the
     * completion listener, which then sees isPlaying already false and does nothing.
     */
    private class MyOnError implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (isPlaying) {
                toggleVolumeAnimation(false);
                isPlaying = false;
                Log.e(TAG, "MediaPlayer.OnErrorListener");
            }
            return false;
        }
    }

    /**
     * Keeps the card's own index so the activity can tell which card finished.
     */
    private class myOnClickListener implements View.OnClickListener {
        int index;

        public myOnClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(final View v) {
            // Disabling at once blocks a second tap during the delay, which would otherwise add
            // the point twice.
            v.setEnabled(false);
            // After Helpers.DELAY_TO_NEXT_FRAG the card's point is added both to the running total
            // and to the earned points, and then the activity advances past this index.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ((LectureActivity) getActivity()).addTotalPoint(point);
                    ((LectureActivity) getActivity()).addPoint(point);
                    ((LectureActivity) getActivity()).goNextFragment(index);
                }
            }, Helpers.DELAY_TO_NEXT_FRAG);
        }
    }

    /**
     * true rotates the speaker forward and switches to the pause image after 250 ms; false rotates
     * it backward and switches to the play image after the same delay.
     */
    public void toggleVolumeAnimation(final boolean toggleVolume) {
        Animation animRotateForward = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation animRotateBackward = AnimationUtils.loadAnimation(activity, R.anim.rotate_reverse);
        fcSpeaker.startAnimation(toggleVolume ? animRotateForward : animRotateBackward);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                fcSpeaker.setImageResource(toggleVolume ? R.drawable.speaker_pause_bg : R.drawable.speaker_play_bg);
            }
        }, 250);
    }
}
