/*
 * Shows a dialog listing labels with three-state checkboxes and records which labels the user sets
 * to a definite state for the selected apps. newInstance packs the label ids, label names and app
 * ids into the arguments. onCreate either builds LabelState rows from those arguments and the
 * provider's per-label counts, or restores the rows from saved state, and hands that list to
 * SetLabelsAdapter. The item click listener in onCreateDialog changes the same rows and
 * mUpdatedLabels. Apply passes mUpdatedLabels to AppProviderApi.updateLabelsOnAppsAsync and then
 * to the target fragment's Callback, and both the rows and the map survive recreation through the
 * instance state.
 */
package com.telderen.app_organizer.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.telderen.app_organizer.LongSparseArrayParcelable;
import com.telderen.app_organizer.ThreeStateCheckBox;
import com.telderen.app_organizer.ThreeStateCheckBox.State;
import com.telderen.app_organizer.provider.AppProviderApi;
import com.telderen.app_organizer.ui.R;

import java.util.ArrayList;

/**
 * Allows user to insert or remove labels from selected applications.
 * 
 */
public class SetLabelsDialogFragment extends DialogFragment {

    /**
     * The first three keys hold fragment arguments and the last two hold saved instance state.
     */
    private static final String KEY_LABEL_IDS = "labelIds";

    private static final String KEY_LABEL_STRINGS = "labelStrings";

    private static final String KEY_SELECTED_APP_IDS = "selectedAppIds";

    private static final String KEY_LABEL_STATE_LIST = "labelStateList";

    private static final String KEY_UPDATED_LIST = "updatedList";

    /**
     * Its list is the single record of row states: getView reads it and the click listener writes
     * it.
     */
    private SetLabelsAdapter mAdapter;

    /**
     * Maps a label id to true when the user left that label checked and false when unchecked.
     * Labels never touched, or turned back to intermediate, have no entry.
     */
    private LongSparseArrayParcelable<Boolean> mUpdatedLabels;

    /**
     * Splits the pairs into parallel arrays that a Bundle can hold, so labelIds[i] and
     * labelStrings[i] always describe the same label. The generic bound makes the target fragment
     * implement Callback, which the Apply button relies on.
     */
    public static <T extends Fragment & Callback> SetLabelsDialogFragment newInstance(T fragment,
            ArrayList<Pair<Long, String>> labelList, long[] selectedAppIds) {
        int size = labelList.size();
        long[] labelIds = new long[size];
        String[] labelStrings = new String[labelList.size()];
        Pair<Long, String> label;
        for (int i = 0; i < size; i++) {
            label = labelList.get(i);
            labelIds[i] = label.first;
            labelStrings[i] = label.second;
        }
        Bundle args = new Bundle();
        args.putLongArray(KEY_LABEL_IDS, labelIds);
        args.putStringArray(KEY_LABEL_STRINGS, labelStrings);
        args.putLongArray(KEY_SELECTED_APP_IDS, selectedAppIds);
        SetLabelsDialogFragment frag = new SetLabelsDialogFragment();
        frag.setArguments(args);
        frag.setTargetFragment(fragment, 0);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<LabelState> labelStateList;
        // Only a first creation queries the provider; a restore reuses the rows, which already
        // carry the user's toggles.
        if (savedInstanceState == null) {
            mUpdatedLabels = new LongSparseArrayParcelable<Boolean>();
            labelStateList = new ArrayList<LabelState>();
            long[] labelIds = getArguments().getLongArray(KEY_LABEL_IDS);
            String[] labelStrings = getArguments().getStringArray(KEY_LABEL_STRINGS);
            for (int i = 0; i < labelIds.length; i++) {
                labelStateList
                        .add(new LabelState(labelStrings[i], labelIds[i], State.UNCHECKED));
            }
            long[] selectedAppIds = getArguments().getLongArray(KEY_SELECTED_APP_IDS);
            // Each label's count is compared with the number of selected apps. For example, with 3
            // apps selected, a count of 3 gives CHECKED, 1 gives INTERMEDIATE, and an absent label
            // falls back to 0 and gives UNCHECKED.
            LongSparseArray<Integer> labelCountList = AppProviderApi.getSetLabelsForApp(
                    getActivity(), selectedAppIds);
            int labelCount;
            LabelState labelState;
            for (int i = 0; i < labelStateList.size(); i++) {
                labelState = labelStateList.get(i);
                labelCount = labelCountList.get(labelState.mLabelId, 0);
                if (labelCount == 0)
                    labelState.mState = State.UNCHECKED;
                else if (labelCount == selectedAppIds.length)
                    labelState.mState = State.CHECKED;
                else {
                    labelState.mState = State.INTERMEDIATE;
                    // Only rows that start mixed enable the intermediate state on their checkbox,
                    // so labels that began fully on or fully off keep the flag false.
                    labelState.mIntermediateStateEnabled = true;
                }
            }
        } else {
            labelStateList = savedInstanceState.getParcelableArrayList(KEY_LABEL_STATE_LIST);
            mUpdatedLabels = savedInstanceState.getParcelable(KEY_UPDATED_LIST);
        }
        // The adapter keeps this same list instance rather than a copy, so click changes are seen
        // by getView and by onSaveInstanceState.
        mAdapter = new SetLabelsAdapter(getActivity(), labelStateList);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_UPDATED_LIST, mUpdatedLabels);
        // The adapter stores the rows under KEY_LABEL_STATE_LIST, which onCreate reads back on
        // restore.
        mAdapter.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured as final so the Apply listener can use the ids after this method returns.
        final long[] selectedAppIds = getArguments().getLongArray(KEY_SELECTED_APP_IDS);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.alert_dialog_set_labels_title);
        // A null listener leaves item clicks to the listener attached to the list view after
        // create() below.
        builder.setAdapter(mAdapter, null);
        builder.setPositiveButton(R.string.alert_dialog_apply_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When nothing was toggled, the map is empty and both calls receive an
                        // empty map.
                        AppProviderApi.updateLabelsOnAppsAsync(getActivity(), selectedAppIds,
                                mUpdatedLabels);
                        ((Callback) getTargetFragment()).updatedLabels(mUpdatedLabels);
                    }
                });
        // Cancel makes no provider or callback call, so pending changes in mUpdatedLabels are
        // dropped.
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The checkbox in the clicked row is toggled first, and its resulting state is
                // copied back into the row, so a recycled view later shows the same state.
                ThreeStateCheckBox checkBox = view.findViewById(R.id.checkbox);
                checkBox.toggle();
                LabelState labelState = (LabelState) mAdapter.getItem(position);
                labelState.mState = checkBox.getState();
                // A definite state stores its value. INTERMEDIATE drops any pending entry, so that
                // label is left as it was on each app; for example, a mixed label set to CHECKED
                // stores id→true, and returning it to INTERMEDIATE removes the entry.
                if (labelState.mState != State.INTERMEDIATE)
                    mUpdatedLabels.put(labelState.mLabelId,
                            labelState.mState == State.CHECKED);
                else
                    mUpdatedLabels.remove(labelState.mLabelId);
            }
        });
        return dialog;
    }

    /**
     * Non-static, so it can use the outer class's bundle key when saving.
     */
    private class SetLabelsAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private ArrayList<LabelState> mLabelStateList;

        /**
         * Allows to manage the states of all valid labels. Handles the words
         * and IDs of the items as well as the states of the respective
         * checkboxes (including initial state), and gives the ability to restore
         * instance states to be persistent across layout changes.
         * 
         * @param context
         * @param labelStateList - Holds the initial states of the checkboxes
         *            for all labels.
         */
        public SetLabelsAdapter(Context context, ArrayList<LabelState> labelStateList) {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLabelStateList = labelStateList;
        }

        @Override
        public int getCount() {
            return mLabelStateList.size();
        }

        @Override
        public Object getItem(int position) {
            return mLabelStateList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the label id so each row's id matches its database label rather than its
            // position.
            return mLabelStateList.get(position).mLabelId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // The layout is inflated only when no recycled view is offered, and the holder caches
            // the child lookups on the view's tag.
            if (view == null) {
                view = mInflater.inflate(R.layout.set_labels_list_item, parent, false);
                holder = new ViewHolder();
                holder.mCheckBox = view.findViewById(R.id.checkbox);
                holder.mText = view.findViewById(R.id.label_text);
                view.setTag(holder);
            }
            LabelState labelState = mLabelStateList.get(position);
            holder = (ViewHolder) view.getTag();
            // State is reapplied on every bind because a recycled view still shows the checkbox
            // state of the row it last displayed.
            holder.mCheckBox.setState(labelState.mState);
            holder.mCheckBox.setIntermediateStateEnabled(labelState.mIntermediateStateEnabled);
            holder.mText.setText(labelState.mLabel);
            return view;
        }

        public void onSaveInstanceState(Bundle outState) {
            // Works because LabelState is Parcelable and the field holds a concrete ArrayList.
            outState.putParcelableArrayList(KEY_LABEL_STATE_LIST, mLabelStateList);
        }

        private class ViewHolder {
            ThreeStateCheckBox mCheckBox;

            TextView mText;
        }

    }

    /**
     * ListView items for SetLabelsDialogFragment.
     * 
     */
    private static class LabelState implements Parcelable {

        /**
         * Boxed, and unboxed by writeLong when parcelled.
         */
        public Long mLabelId;

        public String mLabel;

        /**
         * The state of the three-state-checkbox: CHECKED = is present on all
         * selected apps; UNCHECKED = is not present on any selected apps;
         * INTERMEDIATE = is present on some but not all of the selected apps.
         */
        public State mState;

        /**
         * True only for rows whose apps were initially mixed; it is saved in the parcel as 1 or 0.
         */
        public boolean mIntermediateStateEnabled;

        public LabelState(String label, Long labelId, State state) {
            mLabel = label;
            mLabelId = labelId;
            mState = state;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them: id, label, state name,
         * flag.
         */
        private LabelState(Parcel in) {
            mLabelId = in.readLong();
            mLabel = in.readString();
            // The enum is stored by its name and rebuilt with valueOf.
            mState = State.valueOf(in.readString());
            mIntermediateStateEnabled = in.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeLong(mLabelId);
            out.writeString(mLabel);
            out.writeString(mState.name());
            out.writeInt(mIntermediateStateEnabled ? 1 : 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Used by getParcelableArrayList to rebuild the rows on restore.
         */
        public static final Parcelable.Creator<LabelState> CREATOR = new Parcelable.Creator<LabelState>() {
            @Override
            public LabelState createFromParcel(Parcel in) {
                return new LabelState(in);
            }

            @Override
            public LabelState[] newArray(int size) {
                return new LabelState[size];
            }
        };

    }

    /**
     * Implemented by the target fragment, which receives the same map that was passed to the
     * provider.
     */
    public interface Callback {
        public void updatedLabels(LongSparseArray<Boolean> updatedLabels);
    }

}
