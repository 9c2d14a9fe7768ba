/*
 * Decides pass or fail once, in onCreate, from two numbers: userPoint, given by the caller, and
 * passPoint, read from the item's JSON MetaData. onCreateView shows that result and plays the
 * matching sound. It also calls LectureActivity's isLastFragment and SaveYourCertificate at once,
 * so both run whenever the view is built, not on a tap. Each of the two buttons hands control back
 * to LectureActivity after Helpers.DELAY_TO_NEXT_FRAG: one calls resetLecture, the other
 * goNextFragment with this item's index.
 */
package com.nornelin.math.three.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.activities.LectureActivity;
import com.nornelin.math.three.android.objects.Item;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The check point of a lecture (Item.Type "CheckPoint", normally the last item). It shows the
 * points earned so far (userPoint from LectureActivity); the lecture is passed when they reach
 * the MetaData "Point" of this item (no "Point" means any score passes). It plays the pass or
 * fail sound, lets LectureActivity save the score (isLastFragment) and the certificate
 * (SaveYourCertificate), and offers to learn the lecture again (resetLecture) or to go on.
 */
public class CheckPointFragment extends Fragment {
    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";
    /**
     * Carries the points earned so far into the fragment.
     */
    private static final String ARG_USER_POINT = "UserPoint";
    private static final String TAG = "CheckPointFragment";

    private Item item;
    /**
     * passPoint stays 0 when MetaData is null, starts with "null", lacks "Point" or fails to
     * parse.
     */
    private int index, userPoint, passPoint;
    /**
     * Set only when arguments exist; otherwise it keeps its default false.
     */
    private boolean passed;

    private Activity activity;

    private OnFragmentInteractionListener mListener;

    public CheckPointFragment() {
        // Required empty public constructor
    }

    /**
     * The caller supplies userPoint; this fragment only compares it and never changes it.
     */
    public static CheckPointFragment newInstance(Item item, int index, int userPoint) {
        CheckPointFragment fragment = new CheckPointFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putInt(ARG_INDEX, index);
        args.putInt(ARG_USER_POINT, userPoint);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
            userPoint = getArguments().getInt(ARG_USER_POINT);
            activity = getActivity();

            String metaData = item.getMetaData();
            if (metaData != null && !metaData.startsWith("null")) {
                try {
                    JSONObject mObject = new JSONObject(metaData);
                    passPoint = mObject.has("Point") ? mObject.getInt("Point") : 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // With userPoint 7 and "Point" 10, 7 >= 10 is false, so the lecture is failed; with
            // userPoint 10 it passes, because the test includes equality.
            passed = userPoint >= passPoint;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_point, container, false);

        TextView checkPointName = (TextView) view.findViewById(R.id.checkPointName);
        ImageView checkPointIcon = (ImageView) view.findViewById(R.id.checkPointIcon);
        TextView checkPointScore = (TextView) view.findViewById(R.id.checkPointScore);
        TextView checkPointMessage = (TextView) view.findViewById(R.id.checkPointMessage);
        Button checkPointAgainBtn = (Button) view.findViewById(R.id.checkPointAgainBtn);
        Button checkPointNextBtn = (Button) view.findViewById(R.id.checkPointNextBtn);

        checkPointName.setText(item.getName());
        // The score line always shows userPoint, whether passed or not.
        checkPointScore.setText("Điểm của bạn: " + userPoint);
        if (passed) {
            checkPointIcon.setImageResource(Helpers.getCorrectIcon());
            checkPointMessage.setText("Chúc mừng! Bạn đã vượt qua bài kiểm tra.");
        } else {
            checkPointIcon.setImageResource(Helpers.getWrongIcon());
            // The fail message names passPoint so the learner sees the score they must reach.
            checkPointMessage.setText("Bạn cần đạt " + passPoint + " điểm để qua bài. Hãy học lại nhé!");
        }

        // If the sound cannot be played, the error is only logged and the result screen is still
        // shown.
        try {
            Helpers.playAudioAssetsCheckPoint(activity, passed);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "playAudioAssetsCheckPoint " + e.getLocalizedMessage());
        }

        // Saves the score when this is the last item, then the certificate when passed.
        LectureActivity lectureActivity = (LectureActivity) activity;
        // Both calls happen as soon as the view is built, and passed is sent whether it is true or
        // false.
        lectureActivity.isLastFragment(index);
        lectureActivity.SaveYourCertificate(passed);

        // Again button: after the delay, hands the lecture back to resetLecture.
        checkPointAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling it at once keeps repeated taps from posting more than one reset.
                v.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ((LectureActivity) activity).resetLecture();
                    }
                }, Helpers.DELAY_TO_NEXT_FRAG);
            }
        });

        // Next button: after the same delay, moves on from this item's index.
        checkPointNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled for the same reason, so goNextFragment is posted only once.
                v.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ((LectureActivity) activity).goNextFragment(index);
                    }
                }, Helpers.DELAY_TO_NEXT_FRAG);
            }
        });

        return view;
    }

    /**
     * Forwards the uri only while a listener is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any audio still running is stopped when this page attaches, before the sound in
        // onCreateView starts.
        Helpers.stopAudio();
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // A host that does not implement the listener fails at attach time.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onButtonPressed does nothing once the page is detached.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
