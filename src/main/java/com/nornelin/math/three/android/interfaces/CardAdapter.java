/*
 * Contract for a card source: base elevation, the CardView at an index, and a card count.
 */
package com.nornelin.math.three.android.interfaces;

import android.support.v7.widget.CardView;

public interface CardAdapter {

    int MAX_ELEVATION_FACTOR = 7;
    /**
     * Works out to 9, that is 7 plus 2.
     */
    int MAX_ELEVATION_FACTOR_X2 = MAX_ELEVATION_FACTOR+2;

    float getBaseElevation();

    CardView getCardViewAt(int position);

    int getCount();
}
