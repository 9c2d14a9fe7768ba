/*
 * Shows bookmarked flashcards as grid cells. getView inflates or reuses a cell, writes the item's
 * name, loads an image whose URL is read from the item's JSON metadata, and gives the cell's
 * button a confirmation dialog. The adapter keeps the caller's raw list rather than a copy and
 * casts each element to Item when it binds it. With an empty list, getCount still reports one
 * cell, which getView returns without filling.
 */
package com.nornelin.math.three.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornelin.math.three.android.Helpers;
import com.nornelin.math.three.android.R;
import com.nornelin.math.three.android.objects.Item;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FlashCardBookmarkAdapter extends BaseAdapter {
    private Activity activity;
    private Resources resources;
    /**
     * Raw list in which every element must be an Item, since getView casts each one and any other
     * type throws ClassCastException.
     */
    private ArrayList flashcards;

    /**
     * The inflater of this adapter's activity.
     */
    private LayoutInflater inflater = null;

    /**
     * The inflater is obtained once here from the activity and reused for every new cell.
     */
    public FlashCardBookmarkAdapter(Activity activity, ArrayList flashcards, Resources resources){
        this.activity = activity;
        this.flashcards = flashcards;
        this.resources = resources;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // one empty cell when there are no bookmarks
        return flashcards.size()>0 ? flashcards.size() : 1;
    }

    /**
     * Returns the position itself, not the bookmark, so code that needs the Item must index
     * flashcards by position.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new cell is inflated and its child views are cached in a ViewHolder kept as the view's
        // tag, so a recycled cell skips the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bookmark_gridview_item, null);
            holder = new ViewHolder();
            holder.bookmarkBtn = (ImageView) convertView.findViewById(R.id.bookmarkBtn);
            holder.bookmarkItem = (RelativeLayout) convertView.findViewById(R.id.bookmarkItem);
            holder.bookmarkImage = (ImageView) convertView.findViewById(R.id.bookmarkImage);
            holder.bookmarkName = (TextView) convertView.findViewById(R.id.bookmarkName);
            holder.bookmarkBg = (LinearLayout) convertView.findViewById(R.id.bookmarkBg);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Skips binding for the placeholder cell, because with an empty list flashcards.get(0)
        // would throw.
        if(flashcards.size() > 0) {
            final Item item = (Item) flashcards.get(position);
            holder.bookmarkName.setText(item.getName());

            JSONObject metaData;
            String feedImageUrl = "";
            // The placeholder goes on first so that a recycled cell does not keep the previous
            // bookmark's picture when this one has no usable URL or its metadata fails to parse.
            holder.bookmarkImage.setImageResource(R.drawable.gray_image_bg);
            try {
                metaData = new JSONObject(item.getMetaData());
                feedImageUrl = metaData.getString("ImageUrl");
                // A missing "ImageUrl" key makes getString throw and lands in the catch, and empty
                // text and the literal "null" are also treated as no image.
                if(feedImageUrl != null && !feedImageUrl.isEmpty() && !feedImageUrl.equals("null")){
                    Helpers.loadImageFree(activity, holder.bookmarkImage, feedImageUrl, R.drawable.gray_image_bg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }




            holder.bookmarkItem.setVisibility(View.VISIBLE);
            holder.bookmarkItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            holder.bookmarkBg.setBackgroundResource((position%2 == 0)? R.color.white : R.color.white);
            holder.bookmarkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirmation dialog is owned by the activity, and the negative button
                    // has no listener, so it only dismisses the dialog.
                    new AlertDialog.Builder(activity)
                            .setTitle("Xác nhận!")
                            .setMessage("Bạn có chắc muốn xóa bỏ nó?")
                            .setPositiveButton("XÓA", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }

                            }).setNegativeButton("HỦY", null)
                            .show();
                }
            });
        }




        return convertView;
    }

    /**
     * Caches one cell's child views so getView can rebind a recycled cell without searching its
     * layout.
     */
    private class ViewHolder {
        public RelativeLayout bookmarkItem;
        public ImageView bookmarkImage;
        public TextView bookmarkName;
        public ImageView bookmarkBtn;
        LinearLayout bookmarkBg;
    }
}
