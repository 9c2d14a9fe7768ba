/*
 * Changes the elevation, and optionally the scale, of cards in a ViewPager while the user swipes
 * between pages. The constructor registers the object as a page change listener on the pager, so
 * onPageScrolled runs on every scroll step. Each step looks up the leaving and entering cards
 * through the CardAdapter and interpolates their elevations between the base value and nine times
 * it. lastOffset carries the previous offset from one call to the next to tell the scroll
 * direction.
 */
package com.nornelin.math.three.android.custom;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;

import com.nornelin.math.three.android.interfaces.CardAdapter;

public class ShadowTransformer
        implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

    private ViewPager viewPager;

    private CardAdapter cardAdapter;

    /**
     * Offset from the previous onPageScrolled call; a drop in offset means the user is scrolling
     * back.
     */
    private float lastOffset;

    private boolean scalingEnabled;

    public ShadowTransformer(ViewPager viewPager, CardAdapter adapter) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        this.cardAdapter = adapter;
    }

    /**
     * On any change of the flag the current card is animated back to scale 1 before the new value
     * is stored, so no card stays scaled from the old mode.
     */
    public void enableScaling(boolean enable) {
        if (scalingEnabled && !enable) {
            CardView currentCard = cardAdapter.getCardViewAt(viewPager.getCurrentItem());
            if (currentCard != null) {
                currentCard.animate().scaleY(1.f);
                currentCard.animate().scaleX(1.f);
            }
        } else if (!scalingEnabled && enable) {
            CardView currentCard = cardAdapter.getCardViewAt(viewPager.getCurrentItem());
            if (currentCard != null) {
                currentCard.animate().scaleY(1.f);
                currentCard.animate().scaleX(1.f);
            }
        }

        scalingEnabled = enable;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        float realOffset;
        int currentPosition;
        int nextPosition;
        float basicElevation = cardAdapter.getBaseElevation();
        // Example: at position 2 the offset falls from 0.6 to 0.4, so goingLeft holds,
        // currentPosition is 3, nextPosition is 2 and realOffset is 0.6.
        boolean goingLeft = lastOffset > positionOffset;

        // If we're going backwards, onPageScrolled receives the last position
        // instead of the current one
        if (goingLeft) {
            currentPosition = position + 1;
            nextPosition = position;
            realOffset = 1 - positionOffset;
        } else {
            realOffset = positionOffset;
            currentPosition = position;
            nextPosition = position + 1;
        }

        // A lone card has no neighbour to hand its elevation to, so it is updated here from the
        // same offset.
        if (cardAdapter.getCount() == 1) {
            // Display card out off animation if there is only one item
            CardView leftCard = cardAdapter.getCardViewAt(0);
            if (leftCard != null) {
                if (scalingEnabled) {
                    // The offset term is multiplied by 0f, so the ratio is 1 for any offset.
                    float scaleRatio = (1 - realOffset) * 0f + 1f;
                    leftCard.setScaleX(scaleRatio);
                    leftCard.setScaleY(scaleRatio);
                }
                // Falls from 9 times base at realOffset 0 to base at 1; with base 2 and realOffset
                // 0.25 this gives 2*8*0.75+2 = 14.
                float cardElevation = basicElevation * 8f * (1 - realOffset) + basicElevation;
                leftCard.setCardElevation(cardElevation);
            }
        }

        // Stops when either index is past the last card, for example on the final page, where
        // nextPosition equals the count; lastOffset is then left unchanged.
        if (nextPosition > cardAdapter.getCount() - 1
                || currentPosition > cardAdapter.getCount() - 1) {
            return;
        }

        CardView currentCard = cardAdapter.getCardViewAt(currentPosition);
        if (currentCard != null) {
            if (scalingEnabled) {
                float scaleRatio = (1 - realOffset) * 0f + 1f;
                currentCard.setScaleX(scaleRatio);
                currentCard.setScaleY(scaleRatio);
            }
            float cardElevation = basicElevation * 8f * (1 - realOffset) + basicElevation;
            currentCard.setCardElevation(cardElevation);
        }

        CardView nextCard = cardAdapter.getCardViewAt(nextPosition);
        if (nextCard != null) {
            if (scalingEnabled) {
                float scaleRatio = 0f * realOffset + 1f;
                nextCard.setScaleX(scaleRatio);
                nextCard.setScaleY(scaleRatio);
            }

            // Mirrors the current card: base at realOffset 0, rising to 9 times base at 1, so the
            // two cards swap elevations over one swipe.
            float cardElevation = basicElevation + 8f * basicElevation * realOffset;
            nextCard.setCardElevation(cardElevation);
        }

        lastOffset = positionOffset;
    }

    @Override
    public void transformPage(View view, float position) {

    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
