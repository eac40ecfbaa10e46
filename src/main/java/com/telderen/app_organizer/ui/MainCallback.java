package com.telderen.app_organizer.ui;

import androidx.core.util.Pair;

import java.util.ArrayList;

/**
 * Implemented by the activity hosting AppListFragment and ManageLabelsFragment.
 */
public interface MainCallback {

    /**
     * Shows or hides the bar for choosing a label, with View.VISIBLE, INVISIBLE or GONE.
     */
    void setTopBarVisibility(int visibility);

    /**
     * The labels in label_order, as (id, name) pairs.
     */
    ArrayList<Pair<Long, String>> getLabels();
}
