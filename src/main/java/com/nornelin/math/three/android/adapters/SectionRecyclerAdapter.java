/*
 * Binds each Section to a tile showing its name, its image and the percentage of finished
 * lectures. When the section is locked, the tile also shows a premium icon and a greyed image.
 * Every bind sets the click listener again, so a recycled view never keeps the target of the
 * section it showed before.
 */
package com.nornelin.math.three.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornelin.math.three.android.Globals;
import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.MainActivity;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.objects.Section;

import java.util.ArrayList;

/**
 * The sections grid of MainActivity. A subscription section is locked unless the course or a
 * Google Play subscription is active; a locked tile opens the shop, an open one the section.
 */
public class SectionRecyclerAdapter extends RecyclerView.Adapter<SectionRecyclerAdapter.SectionViewHolder> {
    private static final String TAG = "SectionRecyclerAdapter";

    private ArrayList<Section> sections;
    /**
     * Gives the tiles their context for image loading, and receives the two navigation calls.
     */
    private MainActivity main;

    public SectionRecyclerAdapter(ArrayList<Section> sections, MainActivity main) {
        this.sections = sections;
        this.main = main;
    }

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.section_gridview_item, parent, false);
        return new SectionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SectionViewHolder holder, int position) {
        final Section section = sections.get(position);
        // Copied to a final local so the click listener can use it; it holds the position at bind
        // time.
        final int itemPosition = position;

        holder.sectionName.setText(section.getName());
        // Views are recycled, so a tile that was locked before loses its grey filter here.
        holder.sectionImage.clearColorFilter();
        Helpers.loadImageFree(main, holder.sectionImage, section.getImageUrl(), R.drawable.gray_circle_image_bg);

        // Progress is the count of finished lectures out of the section's Count, in percent.
        int progress = 0;
        if (section.getCount() > 0) {
            // Multiplying before dividing keeps the fraction: 3 finished of 12 gives 300 / 12 =
            // 25, while 3 / 12 * 100 would give 0. A Count of 0 skips this and leaves progress at
            // 0, so there is no division by zero.
            progress = Globals.getProgressOfLesson(section.getSectionId()) * 100 / section.getCount();
        }
        holder.sectionProgressBar.setProgress(progress);
        holder.sectionProgressBar.setVisibility(ProgressBar.VISIBLE);

        // A tile is locked only for a subscription section when the global course lacks its
        // subscription flag and no Google Play subscription is active; a non-subscription section
        // is never locked.
        boolean locked = section.isSubscription()
                && !((Globals.getGlobalCourse() != null && Globals.getGlobalCourse().isSubscription())
                || Globals.isSubByGooglePlay());
        if (locked) {
            holder.sectionLock.setVisibility(ImageView.VISIBLE);
            holder.sectionImage.setColorFilter(Helpers.notActive());
            Helpers.loadAssetImage(main, holder.sectionLock, "ic_premium.png");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    main.goShopActivity();
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            holder.sectionLock.setVisibility(ImageView.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    main.gotoSection(itemPosition);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty grid instead of throwing.
        return sections == null ? 0 : sections.size();
    }

    /**
     * Looks up the four child views once per inflated tile, so binding does no findViewById.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        private TextView sectionName;
        private ImageView sectionImage;
        private ImageView sectionLock;
        private ProgressBar sectionProgressBar;

        public SectionViewHolder(View itemView) {
            super(itemView);
            sectionName = (TextView) itemView.findViewById(R.id.sectionName);
            sectionImage = (ImageView) itemView.findViewById(R.id.sectionImage);
            sectionLock = (ImageView) itemView.findViewById(R.id.section_lock_icon);
            sectionProgressBar = (ProgressBar) itemView.findViewById(R.id.section_progress_bar);
        }
    }
}
