/*
 * Pages through lectures as card fragments and exposes each page's CardView and a shared base
 * elevation through CardAdapter. The fragments list begins with one blank LectureFragment per
 * lecture. instantiateItem then overwrites each slot with the fragment the pager actually created
 * or restored, which getCardViewAt and updateLectureProgress use from then on.
 */
package com.nornelin.math.three.android.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.CardView;
import android.view.ViewGroup;

import com.nornelin.math.three.android.fragments.LectureFragment;
import com.nornelin.math.three.android.interfaces.CardAdapter;
import com.nornelin.math.three.android.objects.Lecture;

import java.util.ArrayList;
import java.util.List;

public class LectureFragmentPagerAdapter extends FragmentStatePagerAdapter implements CardAdapter {
    private Activity activity;
    private ArrayList<Lecture> lectures;
    private List<LectureFragment> fragments;
    private float baseElevation;

    public LectureFragmentPagerAdapter(FragmentManager fm, float baseElevation, ArrayList<Lecture> lectures, Activity activity) {
        super(fm);
        fragments = new ArrayList<>();
        this.baseElevation = baseElevation;
        this.lectures = lectures;
        this.activity = activity;
        // These placeholders give every position a slot, because List.set in instantiateItem
        // throws for an index that does not exist yet.
        for (int i = 0; i < lectures.size(); i++) {
            addLectureFragment(new LectureFragment());
        }
    }

    @Override
    public float getBaseElevation() {
        return baseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        return fragments.get(position).getCardView();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentStatePagerAdapter calls this only when it has no saved fragment for the
        // position, and it builds a new one from the lecture and its index.
        return LectureFragment.getInstance(lectures.get(position), position);

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        fragments.set(position, (LectureFragment) fragment);
        return fragment;
    }

    public void addLectureFragment(LectureFragment fragment) {
        fragments.add(fragment);
    }

    /**
     * Reaches the fragment stored for the position, which is the pager's live one once that page
     * has been instantiated.
     */
    public void updateLectureProgress(int position) {
        fragments.get(position).updateProgress();
    }
}
