/*
 * Binds lectures to RecyclerView cells built from the section grid layout, showing the full
 * lecture name, an image, a completion bar and a lock for premium lectures. Premium status comes
 * from IsSubscription in each lecture's JSON metadata. A tap on the image opens the lecture
 * through SectionActivity.gotoLecture when it is free or the user is subscribed through the global
 * course or Google Play, and opens the shop otherwise. The adapter reads the caller's list
 * directly, so that list's size is the item count.
 */
package com.nornelin.math.three.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.activities.SectionActivity;
import com.nornelin.math.three.android.objects.Lecture;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.RecyclerViewHolder> {

    private List<Lecture> lectures;
    private SectionActivity activity;
    private OnItemClickedListener onItemClickedListener;

    public RecyclerViewAdapter(List<Lecture> lectures, SectionActivity activity) {
        this.lectures = lectures;
        this.activity = activity;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the layout's root parameters against
        // the RecyclerView, while the RecyclerView itself attaches the view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.section_gridview_item, parent, false);
        return new RecyclerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, final int position) {
        // The listeners below capture this lecture and the position as it was at bind time.
        final Lecture tempValue = lectures.get(position);
        Log.e("LecAdapter", tempValue.getImageUrl());

        // Unlike LectureAdapter, this adapter shows the name in full, with no separator trimming.
        String name = tempValue.getName();
        holder.sectionName.setText(name);
        Helpers.loadImageFree(activity, holder.sectionImage, tempValue.getImageUrl(), R.drawable.gray_circle_image_bg);
        String MetaData = tempValue.getMetaData();
        // Null metadata or the text "null" counts as free, and malformed JSON or a missing key
        // also ends up free through the has() check and the catch.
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

        // The bar is all-or-nothing: any positive score for the section shows 100, and zero or
        // less shows 0.
        if (Globals.getPointOfLecture(tempValue.getSectionId()) <= 0) {
            holder.sectionProgressBar.setProgress(0);
        } else {
            holder.sectionProgressBar.setProgress(100);
        }

        //set premium lock
        if(IsSubscription){
            holder.sectionLock.setVisibility(ImageView.VISIBLE);
            if((Globals.getGlobalCourse() != null && Globals.getGlobalCourse().isSubscription()) || Globals.isSubByGooglePlay()) {
                // Listeners go on the image only, so taps elsewhere in the cell do nothing through
                // this adapter.
                holder.sectionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.gotoLecture(tempValue, position);
                    }
                });
            }else {
                // Dims the image to mark the lecture locked and redirects taps to the shop.
                holder.sectionImage.setColorFilter(Helpers.notActive());
                holder.sectionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.goShopActivity();
                    }
                });
            }
        }else{
            holder.sectionLock.setVisibility(ImageView.INVISIBLE);
            holder.sectionImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.gotoLecture(tempValue, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return lectures.size();
    }

    public void setOnItemClickedListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    /**
     * Looks up the four child views once per holder; RecyclerView reuses holders, so
     * onBindViewHolder only sets content.
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder {

        private TextView sectionName;
        private ImageView sectionImage;
        private ImageView sectionLock;
        private ProgressBar sectionProgressBar;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            sectionName = itemView.findViewById(R.id.sectionName);
            sectionImage = itemView.findViewById(R.id.sectionImage);
            sectionLock = itemView.findViewById(R.id.section_lock_icon);
            sectionProgressBar = itemView.findViewById(R.id.section_progress_bar);

        }
    }

    public interface OnItemClickedListener {
        void onItemClick(Lecture lecture, int selectedPos);
    }

}
