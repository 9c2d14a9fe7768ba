/*
 * Builds one lecture page from an Item passed in the argument Bundle. onCreate unpacks the item
 * and its position and reads the reward points from the item's JSON MetaData. onCreateView fills
 * the title and a WebView with the styled description. The Next button, enabled only after a
 * delay, then reports the points and the position to the host. The host is cast to
 * LectureActivity, so the page works only inside that activity, and onAttach also requires the
 * host to implement OnFragmentInteractionListener.
 */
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
 * A reading page of a lecture (Item.Type "Article"): the item's name and its HTML description.
 * Next gives the MetaData "Point" to LectureActivity and goes on to the next item.
 */
public class ArticleFragment extends Fragment {
    /**
     * Bundle keys; newInstance writes them and onCreate reads them back.
     */
    private static final String ARG_ITEM = "Item";
    private static final String ARG_INDEX = "Index";
    /**
     * Style name handed to Helpers.changedHeaderHtml together with the description.
     */
    private static final String CSS = "article";
    private static final String TAG = "ArticleFragment";

    private Item item;
    /**
     * point stays 0 when MetaData is null, starts with "null", has no "Point" or fails to parse as
     * JSON.
     */
    private int index, point;

    /**
     * Kept from onCreate because the delayed runnables below use it after the view is built.
     */
    private Activity activity;
    private Button articleNextBtn;

    private OnFragmentInteractionListener mListener;

    public ArticleFragment() {
        // Required empty public constructor
    }

    /**
     * Putting the item and index in the arguments lets the framework hand them back when it
     * recreates the fragment.
     */
    public static ArticleFragment newInstance(Item item, int index) {
        ArticleFragment fragment = new ArticleFragment();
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
            // item must be present here, since getMetaData is called on it straight away.
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            index = getArguments().getInt(ARG_INDEX);
            activity = getActivity();

            String metaData = item.getMetaData();
            // With MetaData {"Point":5}, point becomes 5; with {} the has check fails and point is
            // 0.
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
        View view = inflater.inflate(R.layout.fragment_article, container, false);

        TextView articleName = (TextView) view.findViewById(R.id.articleName);
        WebView articleDescription = (WebView) view.findViewById(R.id.articleDescription);
        articleNextBtn = (Button) view.findViewById(R.id.articleNextBtn);

        articleName.setText(item.getName());
        String description = item.getDescription();
        if (description != null) {
            // JavaScript is switched on only when there is a description to show.
            articleDescription.getSettings().setJavaScriptEnabled(true);
            articleDescription.getSettings().setSupportZoom(false);
            articleDescription.getSettings().setDefaultTextEncodingName("utf-8");
            articleDescription.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            articleDescription.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // The asset base URL lets relative links in the HTML load files from the app's assets
            // folder.
            articleDescription.loadDataWithBaseURL("file:///android_asset/", Helpers.changedHeaderHtml(description, CSS), "text/html", "UTF-8", null);
        }

        // Like a flash card, the page stays at least 2 s before Next can be tapped.
        articleNextBtn.setOnClickListener(new NextClickListener());
        // Next starts disabled, faded to alpha 64 of 255 and tinted black, so it looks inactive.
        articleNextBtn.setEnabled(false);
        articleNextBtn.getBackground().setAlpha(64);
        articleNextBtn.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
        // A Handler made here posts to the main thread, so the runnable can touch the button after
        // 2000 ms.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Restores the accent tint and full opacity, undoing the three steps above.
                articleNextBtn.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.colorAccent)));
                articleNextBtn.setEnabled(true);
                articleNextBtn.getBackground().setAlpha(255);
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
                    // After Helpers.DELAY_TO_NEXT_FRAG, calls in this order addTotalPoint and
                    // addPoint with the same point, then isLastFragment and goNextFragment with
                    // this page's index.
                    LectureActivity lectureActivity = (LectureActivity) activity;
                    lectureActivity.addTotalPoint(point);
                    lectureActivity.addPoint(point);
                    lectureActivity.isLastFragment(index);
                    lectureActivity.goNextFragment(index);
                }
            }, Helpers.DELAY_TO_NEXT_FRAG);
        }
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
        // Helpers.stopAudio runs each time a page attaches, before the host is checked.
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
        // Cleared so that onButtonPressed does nothing after the page leaves its host.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
