package com.nornelin.math.three.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.activities.LectureActivity;
import com.nornelin.math.three.android.objects.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A conversation of a lecture (Item.Type "Conversation"): the item's name and the dialogue as
 * HTML in its description.
 * Next gives the MetaData "Point" to LectureActivity and goes on to the next item.
 */
public class ConversationFragment extends Fragment {
    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";
    private static final String CSS = "article";
    private static final String TAG = "ConversationFragment";

    private Item item;
    private int index, point;

    private Activity activity;
    private Button conversationNextBtn;

    private OnFragmentInteractionListener mListener;

    public ConversationFragment() {
        // Required empty public constructor
    }

    public static ConversationFragment newInstance(Item item, int index) {
        ConversationFragment fragment = new ConversationFragment();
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

            String metaData = item.getMetaData();
            if (metaData != null && !metaData.startsWith("null")) {
                try {
                    JSONObject mObject = new JSONObject(metaData);
                    point = mObject.has("Point") ? mObject.getInt("Point") : 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation, container, false);

        TextView conversationName = (TextView) view.findViewById(R.id.conversationName);
        WebView conversationDescription = (WebView) view.findViewById(R.id.conversationDescription);
        conversationNextBtn = (Button) view.findViewById(R.id.conversationNextBtn);

        conversationName.setText(item.getName());
        String description = item.getDescription();
        if (description != null) {
            conversationDescription.getSettings().setJavaScriptEnabled(true);
            conversationDescription.getSettings().setSupportZoom(false);
            conversationDescription.getSettings().setDefaultTextEncodingName("utf-8");
            conversationDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            conversationDescription.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            conversationDescription.loadDataWithBaseURL("file:///android_asset/", Helpers.changedHeaderHtml(description, CSS), "text/html", "UTF-8", null);
        }

        // Like a flash card, the page stays at least 2 s before Next can be tapped.
        conversationNextBtn.setOnClickListener(new NextClickListener());
        conversationNextBtn.setEnabled(false);
        conversationNextBtn.getBackground().setAlpha(64);
        conversationNextBtn.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
        new Handler().postDelayed(new Runnable() {
            public void run() {
                conversationNextBtn.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.colorAccent)));
                conversationNextBtn.setEnabled(true);
                conversationNextBtn.getBackground().setAlpha(255);
            }
        }, 2000);

        return view;
    }

    private class NextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Disabled at once, so a double tap cannot add the points twice.
            v.setEnabled(false);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    LectureActivity lectureActivity = (LectureActivity) activity;
                    lectureActivity.addTotalPoint(point);
                    lectureActivity.addPoint(point);
                    lectureActivity.isLastFragment(index);
                    lectureActivity.goNextFragment(index);
                }
            }, Helpers.DELAY_TO_NEXT_FRAG);
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Helpers.stopAudio();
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
