/*
 * Shows one lecture as a card in a pager: its shortened name, its image, a lock icon and a
 * progress bar. A premium flag read from the lecture's metadata JSON, together with the
 * subscription state in Globals, decides what a tap does: open the lecture in SectionActivity or
 * go to the shop. Progress is a full or empty bar taken from the points stored for the lecture's
 * section, and updateProgress can be called again to refresh it.
 */
package com.nornelin.math.three.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.activities.SectionActivity;
import com.nornelin.math.three.android.objects.Lecture;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LectureFragment extends Fragment {

    /**
     * Bundle keys written by getInstance and read back in onCreate.
     */
    static final String ARG_POSITION = "position";
    static final String ARG_ITEM = "lecture";
    private int position;
    private Lecture lecture;
    private Activity activity;

    private ImageView lectureLock;
    private RoundedImageView lectureImage;
    private TextView lectureName;
    private CardView cardView;
    private ProgressBar lectureProgressBar;

    public static LectureFragment getInstance(Lecture lecture, int position) {
        LectureFragment lectureFragment = new LectureFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, lecture);
        args.putInt(ARG_POSITION, position);
        lectureFragment.setArguments(args);

        return lectureFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lecture = (Lecture) getArguments().getSerializable(ARG_ITEM);
            position = getArguments().getInt(ARG_POSITION);
            activity = getActivity();
        }
    }

    @SuppressLint("DefaultLocale")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lecture_pager, container, false);

        cardView = (CardView) view.findViewById(R.id.cardView);
        // Allows the card to rise to seven times its resting elevation, for example 2 dp resting
        // gives a 14 dp maximum.
        cardView.setMaxCardElevation(cardView.getCardElevation() * 7);

        lectureName = (TextView) view.findViewById(R.id.lectureName);
        lectureImage = (RoundedImageView) view.findViewById(R.id.lectureImage);
        lectureLock = (ImageView) view.findViewById(R.id.lecture_lock_icon);
        lectureProgressBar = (ProgressBar) view.findViewById(R.id.lecture_progress);

        if (lecture != null) {
            // Only the part after the first colon is shown, trimmed. For example, "Lesson 1:
            // Counting" becomes "Counting", "A: B: C" becomes "B", and "Lesson 1:" shows nothing.
            lectureName.setText(lecture.getName().contains(":") ? lecture.getName().split(":", -1)[1].trim() : lecture.getName());

            if (lectureImage != null) {
                Helpers.loadImageFree(activity, lectureImage, lecture.getImageUrl(), R.drawable.gray_image_bg);
            }

            String metaData = lecture.getMetaData();
            boolean premium;
            // Metadata that is null, the literal text "null", malformed JSON, or JSON without
            // IsSubscription all leave the lecture free.
            if (metaData == null || Objects.equals(metaData, "null")) {
                premium = false;
            } else {
                premium = false;
                try {
                    JSONObject mObject = new JSONObject(metaData);
                    premium = mObject.has("IsSubscription") && mObject.getBoolean("IsSubscription");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Called only after the progress bar has been looked up above, since updateProgress
            // writes to it.
            updateProgress();

            if (premium) {
                lectureLock.setVisibility(View.VISIBLE);
                // A premium lecture opens normally when the current global course is a
                // subscription or the user subscribed through Google Play; the lock icon stays
                // visible in both cases.
                if ((Globals.getGlobalCourse() != null && Globals.getGlobalCourse().isSubscription()) || Globals.isSubByGooglePlay()) {
                    lectureImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((SectionActivity) activity).gotoLecture(lecture, position);
                        }
                    });
                } else {
                    // Otherwise the image is greyed out and a tap anywhere on the card goes to the
                    // shop instead of the lecture.
                    lectureImage.setColorFilter(Helpers.notActive());
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((SectionActivity) activity).goShopActivity();
                        }
                    });
                }
            } else {
                // INVISIBLE rather than GONE keeps the lock's space, so free and premium cards
                // line up.
                lectureLock.setVisibility(View.INVISIBLE);
                lectureImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SectionActivity) activity).gotoLecture(lecture, position);
                    }
                });
            }
        }

        return view;
    }

    /**
     * The bar is all or nothing: any positive point stored for the lecture's section shows 100,
     * and zero or a negative value shows 0.
     */
    public void updateProgress(){
        if (lecture != null) {
            int point = Globals.getPointOfLecture(lecture.getSectionId());

            if (point <= 0) {
                lectureProgressBar.setProgress(0);
            } else {
                lectureProgressBar.setProgress(100);
            }
        }
    }

    /**
     * Returns null until onCreateView has run.
     */
    public CardView getCardView() {
        return cardView;
    }

}
