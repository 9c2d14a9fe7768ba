package com.nornelin.math.three.android.fragments;

import android.net.Uri;

import com.nornelin.math.three.android.objects.Item;

/**
 * A conversation of a lecture (Item.Type "Conversation"): shown as an article is, the item's name
 * and the dialogue as HTML in its description; Next gives the MetaData "Point" to LectureActivity
 * and goes on to the next item.
 */
public class ConversationFragment extends ArticleFragment {

    public ConversationFragment() {
        // Required empty public constructor
    }

    public static ConversationFragment newInstance(Item item, int index) {
        ConversationFragment fragment = new ConversationFragment();
        fragment.setArguments(ArticleFragment.newInstance(item, index).getArguments());
        return fragment;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
