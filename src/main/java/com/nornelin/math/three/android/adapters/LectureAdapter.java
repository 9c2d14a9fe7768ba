/*
 * Turns lectures into grid cells with a shortened title, an image, a completion bar and a premium
 * lock, and routes taps either to SectionActivity.gotoLecture or to MainActivity's shop screen. A
 * lecture is premium only when its metadata parses as JSON with IsSubscription true. A premium
 * lecture opens only if the global course is a subscription or Globals reports a Google Play
 * subscription. The inner OnClickListener records the tapped cell in currentView, and
 * updateProgress later rewrites that cell's bar. Different listeners cast the activity to
 * SectionActivity and to MainActivity, so it must be of the type each tap path expects.
 */
package com.nornelin.math.three.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.MainActivity;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.activities.SectionActivity;
import com.nornelin.math.three.android.objects.Lecture;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LectureAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<Lecture> arrayList;

    private LayoutInflater inflater = null;
    /**
     * The last cell tapped through the inner OnClickListener, shared by that listener and
     * updateProgress.
     */
    private View currentView;

    public LectureAdapter(Activity activity, ArrayList<Lecture> arrayList){
        this.activity = activity;
        this.arrayList = arrayList;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return arrayList.size() <= 0? 0 : arrayList.size();
    }

    /**
     * Returns the position, not the Lecture.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.section_gridview_item, null);
            holder = new ViewHolder();
            holder.sectionName = (TextView) convertView.findViewById(R.id.sectionName);
            holder.sectionImage = (ImageView) convertView.findViewById(R.id.sectionImage);
            holder.sectionLock = (ImageView) convertView.findViewById(R.id.section_lock_icon);
            holder.sectionProgressBar = (ProgressBar) convertView.findViewById(R.id.section_progress_bar);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(arrayList.size() > 0){
            final Lecture lecture = arrayList.get(position);
            Log.e("LecAdapter", lecture.getImageUrl());

            String name;
            // Shows only the text after the first "-" (otherwise the first ":"), up to the next
            // separator. "Lesson 1 - Counting" gives "Counting" and "A - B - C" gives "B". A name
            // with nothing after the separator shows nothing.
            if(lecture.getName().contains("-")){
                // The -1 limit keeps trailing empty strings, so "Lesson 1 -" splits into two
                // parts; the default limit would leave one part and index 1 would throw.
                name = lecture.getName().split("-", -1)[1];
                name = name.trim();
            }else {
                if(lecture.getName().contains(":")){
                    name = lecture.getName().split(":", -1)[1];
                    name = name.trim();
                }else{
                    // Names without either separator are shown whole.
                    name = lecture.getName();
                }

            }
            holder.sectionName.setText(name);
            Helpers.loadImageFree(activity, holder.sectionImage, lecture.getImageUrl(), R.drawable.gray_circle_image_bg);
            String MetaData = lecture.getMetaData();
            // Null metadata or the text "null" means a free lecture, without any attempt to parse
            // it.
            boolean IsSubscription = (MetaData != null && !Objects.equals(MetaData, "null"));
            if(IsSubscription){
                try {
                    JSONObject JsonMetaData = new JSONObject(MetaData);
                    // Checking has() first keeps a missing key from throwing, and unparseable
                    // metadata falls to the catch, which also marks the lecture free.
                    IsSubscription = (JsonMetaData.has("IsSubscription") && JsonMetaData.getBoolean("IsSubscription"));
                } catch (JSONException e) {
                    IsSubscription = false;
                    e.printStackTrace();
                }
            }

            // The bar is all-or-nothing: any positive score from getPointOfLecture for this
            // section fills it, so 7 gives 100 and 0 gives 0.
            if (Globals.getPointOfLecture(lecture.getSectionId()) <= 0) {
                holder.sectionProgressBar.setProgress(0);
            } else {
                holder.sectionProgressBar.setProgress(100);
            }

            //set premium lock
            holder.sectionImage.clearColorFilter();
            // The colour filter is cleared just before this because cells are recycled; without
            // it, a free lecture bound into a cell last used for a locked one would stay dimmed.
            if(IsSubscription){
                if((Globals.getGlobalCourse() != null && Globals.getGlobalCourse().isSubscription()) || Globals.isSubByGooglePlay()) {
                    // Each bind replaces the click listener, so a recycled cell never keeps the
                    // previous lecture's target.
                    convertView.setOnClickListener(new OnClickListener(position, lecture));
                    holder.sectionLock.setVisibility(ImageView.INVISIBLE);
                }else {
                    holder.sectionLock.setVisibility(ImageView.VISIBLE);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MainActivity) activity).goShopActivity();
                        }
                    });
                    holder.sectionImage.setColorFilter(Helpers.notActive());
                    // The lock icon image is loaded from assets every time a locked lecture is
                    // bound.
                    Helpers.loadAssetImage(activity, holder.sectionLock, "ic_premium.png");
                }
            }else{
                convertView.setOnClickListener(new OnClickListener(position, lecture));
                holder.sectionLock.setVisibility(ImageView.INVISIBLE);
            }


        }

        return convertView;
    }

    /**
     * Refreshes the bar of the last clicked row. currentView is non-null only after a click, so
     * this must not run before one. Only positions in the list are handled.
     */
    public void updateProgress(int itemPosition){
        if(itemPosition < arrayList.size()){
            Lecture lecture = arrayList.get(itemPosition);
            if(lecture != null){
                int userPoint = Globals.getPointOfLecture(lecture.getSectionId());
                // The bar changed is the one in currentView, and itemPosition only picks whose
                // score is read.
                ViewHolder holder = (ViewHolder) currentView.getTag();
                if(userPoint <= 0){
                    holder.sectionProgressBar.setProgress(0);
                }else {
                    holder.sectionProgressBar.setProgress(100);
                }
            }
        }
    }

    /**
     * Captures the position and lecture at bind time. Inside this file the bare name
     * OnClickListener means this class, so the anonymous listeners spell out View.OnClickListener.
     */
    private class OnClickListener implements View.OnClickListener {
        private int itemPosition;
        private Lecture lecture;
        OnClickListener(int position, Lecture lecture_) {
            itemPosition = position;
            lecture = lecture_;
        }

        @Override
        public void onClick(View v) {
            // The view is stored before navigating so updateProgress can find its bar afterwards.
            currentView = v;
            ((SectionActivity)activity).gotoLecture(lecture, itemPosition);
        }
    }
    private static class ViewHolder {
        private TextView sectionName;
        private ImageView sectionImage;
        private ImageView sectionLock;
        private ProgressBar sectionProgressBar;
    }
}
