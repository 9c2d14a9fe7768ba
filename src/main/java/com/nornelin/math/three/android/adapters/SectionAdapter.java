/*
 * Fills a grid of course sections with a name, an image, a percentage bar and a premium lock, and
 * sends taps to MainActivity.gotoSection or, for locked premium sections, to the shop. Progress at
 * bind time is section.getStatus() out of section.getCount(), counted only when Globals holds at
 * least one user course. The inner OnClickListener stores the tapped cell in currentView, and
 * updateProgress later recomputes that cell's bar from Globals.getProgressOfLesson. Every tap path
 * casts the activity to MainActivity.
 */
package com.nornelin.math.three.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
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
import com.nornelin.math.three.android.objects.Section;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionAdapter extends BaseAdapter {
    private Activity activity;
    private Resources resources;
    private ArrayList<Section> arrayList;
    private boolean isAuth;
    /**
     * The last cell tapped through the inner OnClickListener, read later by updateProgress.
     */
    private View currentView;

    /**
     * The inflater of this adapter's activity.
     */
    private LayoutInflater inflater = null;

    public SectionAdapter(Activity activity, ArrayList<Section> arrayList, Resources resources, boolean isAuth){
        this.activity = activity;
        this.arrayList = arrayList;
        this.resources = resources;
        this.isAuth = isAuth;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return arrayList.size()>0 ? arrayList.size() : 0;
    }

    /**
     * Returns the Section itself, unlike the lecture and bookmark adapters, which return the
     * position.
     */
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            // New cells get their four child views cached in a ViewHolder kept as the tag, and
            // recycled cells reuse it.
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
            Section section = arrayList.get(position);
            Log.e("ADAPTER", section.getImageUrl());

            String name = section.getName();
            holder.sectionName.setText(name);
            Helpers.loadImageFree(activity, holder.sectionImage, section.getImageUrl(), R.drawable.gray_circle_image_bg);

            String MetaData = section.getMetaData();
            // Follows the same rule as the lecture adapters: null, the text "null", a missing key
            // or malformed JSON all mean the section is free.
            boolean IsSubscription = (MetaData != null && !Objects.equals(MetaData, "null"));
            if(IsSubscription){
                try {
                    JSONObject JsonMetaData = new JSONObject(MetaData);
                    IsSubscription = (JsonMetaData.has("IsSubscription") && JsonMetaData.getBoolean("IsSubscription"));
                } catch (JSONException e) {
                    IsSubscription = false;
                    e.printStackTrace();
                }
            }

            // Stays 0 when Globals has no user courses, so the bar shows empty.
            int userPoint = 0;
            if(Globals.getGlobalUserCourses() != null && Globals.getGlobalUserCourses().size() > 0){
                userPoint = section.getStatus();
            }
            // Multiplying before dividing keeps the percentage: status 3 of count 8 gives 300/8 =
            // 37, whereas 3/8*100 would give 0. getCount must be non-zero, or this throws
            // ArithmeticException.
            holder.sectionProgressBar.setProgress(userPoint*100/section.getCount());
            holder.sectionProgressBar.setVisibility(ProgressBar.VISIBLE);

            //set premium lock
            holder.sectionImage.clearColorFilter();
            // The filter is cleared just before this so that a recycled cell from a locked section
            // does not stay dimmed when it shows a free one.
            if(IsSubscription){
                if((Globals.getGlobalCourse() != null && Globals.getGlobalCourse().isSubscription()) || Globals.isSubByGooglePlay()) {
                    // Each bind installs a fresh listener, so a recycled cell always targets its
                    // current position.
                    convertView.setOnClickListener(new OnClickListener(position));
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
                    // The lock icon is loaded from assets every time a locked section is bound.
                    Helpers.loadAssetImage(activity, holder.sectionLock, "ic_premium.png");
                }
            }else{
                convertView.setOnClickListener(new OnClickListener(position));
                holder.sectionLock.setVisibility(ImageView.INVISIBLE);
            }


        }

        return convertView;
    }

    /**
     * Recomputes the last clicked row's bar from getProgressOfLesson rather than getStatus. It
     * does nothing before a click, or for positions beyond the list.
     */
    public void updateProgress(int itemPosition){
        if(itemPosition < arrayList.size()){
            Section section = arrayList.get(itemPosition);
            if(currentView != null && section != null){
                int userPoint = 0;
                // The holder comes from the last tapped cell, not from the cell at itemPosition;
                // itemPosition only chooses which section's progress is read.
                ViewHolder holder = (ViewHolder) currentView.getTag();
                if(Globals.getGlobalUserCourses() != null && Globals.getGlobalUserCourses().size() > 0){
                    userPoint = Globals.getProgressOfLesson(section.getSectionId());
                    Log.e("updateProgressSection",userPoint+"");
                }
                // Uses the same integer percentage as getView: a progress of 5 with a count of 10
                // gives 50.
                holder.sectionProgressBar.setProgress(userPoint*100/section.getCount());
                holder.sectionProgressBar.setVisibility(ProgressBar.VISIBLE);
            }
        }
    }

    /**
     * Remembers the bind-time position. Inside this file the bare name OnClickListener refers to
     * this class.
     */
    private class OnClickListener implements View.OnClickListener {
        private int itemPosition;

        OnClickListener(int position){
            itemPosition = position;
        }

        @Override
        public void onClick(View v) {
            // The view is stored before navigating so updateProgress can reach this cell's bar
            // afterwards.
            currentView = v;
            ((MainActivity)activity).gotoSection(itemPosition);
        }
    }
    private static class ViewHolder {
        private TextView sectionName;
        private ImageView sectionImage;
        private ImageView sectionLock;
        private ProgressBar sectionProgressBar;
    }
}
