/*
 * Dialog fragment that lets the user tick beacon types from a list of labels and pick a sort field
 * and a direction from two spinners, then reports the choice to the host activity. Labels, initial
 * ticks, sort and direction come from newInstance, or from the fragment arguments when the system
 * recreates the fragment. While the dialog shows, each tick goes into mChecked through the
 * recycler adapter. The positive button copies mChecked into mSelected, and onButtonPressed turns
 * the ticked positions into label strings for OnSortFragmentInteractionListener; cancelling
 * reports nothing.
 */
package com.galmerio.embcfinder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmerio.layoutlibrary.LabeledCheckBox;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

// Dialog for choosing the beacon types to show, the sort field and the sort direction
public class SortFragment extends DialogFragment {
    // constants
    private static final String TAG = "SortFragment";
    /**
     * Beacon type labels, one row each; the length sets the row count and the size of mChecked.
     */
    CharSequence mLabels[];
    RecyclerView mRecyclerView;
    View mCustomView;
    /**
     * Ticks supplied by the caller; newInstance stores this same array reference, so for an
     * instance that was not recreated, the positive button also writes the new ticks into the
     * caller's array.
     */
    boolean[] mSelected;
    /**
     * The checks while the dialog shows, one per label; copied into mSelected by the positive
     * button.
     */
    boolean[] mChecked;
    /**
     * Sort field and direction strings, looked up in the resource arrays to preselect the
     * spinners.
     */
    String mSort;
    String mDirection;
    /**
     * Built from the beacon_sort_strings and beacon_sort_direction arrays and used only to find
     * spinner positions with indexOf.
     */
    List<CharSequence> mSortArray;
    List<CharSequence> mDirectionArray;

    /**
     * Set in onAttach from the host context and cleared in onDetach; while null, confirming
     * reports nothing.
     */
    private OnSortFragmentInteractionListener mListener;

    /**
     * Mandatory constructor for instantiating the SortFragment
     */
    public SortFragment() {
        Log.d(TAG, "SortFragment");
    }

    /**
     * Creates a new instance with the given labels, selection, sort field and direction.
     *
     * @return A new instance of fragment SortFragment.
     */

    public static SortFragment newInstance(CharSequence[] input,
                                           boolean[] selected,
                                           String sort,
                                           String direction) {
        Log.d(TAG, "newInstance");
        SortFragment fragment = new SortFragment();
        Bundle args = new Bundle();
        // Kept in the arguments too, so that an instance recreated by the system has them.
        args.putCharSequenceArray("labels", input);
        args.putBooleanArray("selected", selected);
        args.putString("sort", sort);
        args.putString("direction", direction);
        fragment.setArguments(args);
        // Setting the fields directly as well means mLabels is already non-null in onCreate, so
        // this first instance skips reading the arguments.
        fragment.setList(input);
        fragment.setSelected(selected);
        fragment.setSort(sort);
        fragment.setDirection(direction);
        return fragment;
    }

    public void setList(CharSequence input[]) {
        mLabels = input;
    }

    public void setSelected(boolean[] selected) {
        mSelected = selected;
    }

    public void setSort(String sort) {
        mSort = sort;
    }

    public void setDirection(String direction) {
        mDirection = direction;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Arguments are read only when the fields are empty, as for an instance the system built
        // with the no-argument constructor.
        if (mLabels == null && getArguments() != null) {
            setList(getArguments().getCharSequenceArray("labels"));
            setSelected(getArguments().getBooleanArray("selected"));
            setSort(getArguments().getString("sort"));
            setDirection(getArguments().getString("direction"));
        }
        // Sized to the label count: extra ticks are dropped and missing ones become false, e.g.
        // three labels with selected {true} give {true, false, false}; a null mSelected or mLabels
        // throws here.
        mChecked = Arrays.copyOf(mSelected, mLabels.length);
        mSortArray = Arrays.asList(getResources().getTextArray(R.array.beacon_sort_strings));
        mDirectionArray = Arrays.asList(getResources().getTextArray(R.array.beacon_sort_direction));
    }

    // TODO too much logic. Need to factor out
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog");
        // For a fragment placed in a layout, the plain default dialog is returned and no custom
        // view, spinner or button is built.
        if (isInLayout()) {
            return super.onCreateDialog(savedInstanceState);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View mCustomView = (getActivity().getLayoutInflater().inflate(R.layout.sort_fragment, null));
            mRecyclerView = (RecyclerView) mCustomView.findViewById(R.id.beacontype_list_recycle_view);
            // The adapter reads and writes mChecked, so ticks survive rows being scrolled off and
            // rebound.
            mRecyclerView.setAdapter(new SortRecyclerViewAdapter(getActivity(), mLabels));

            final Spinner dirv = (Spinner) mCustomView.findViewById(R.id.sortDirection);
            final Spinner sortv = (Spinner) mCustomView.findViewById(R.id.sortField);
            // Each spinner starts at its current value's position in the resource array; their
            // listeners only log, and the selections are read when the positive button is pressed.
            setupDirectionSpinner(dirv);
            setupSortSpinner(sortv);

            builder.setView(mCustomView);
            String positive = getResources().getString(R.string.sort_beacon_entries);
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The checks are kept in mChecked as rows are toggled, laid out or not.
                    int count = mRecyclerView.getAdapter().getItemCount();
                    Log.d(TAG, "positive button");
                    // Check what things are selected
                    for (int i = 0; i < count; i++) {
                        Log.d(TAG, "get item " + i + " " + mLabels[i] + " " + mChecked[i]);
                        mSelected[i] = mChecked[i];
                    }
                    Log.d(TAG, "dirv = " + dirv.getSelectedItem().toString());
                    Log.d(TAG, "sortv = " + sortv.getSelectedItem().toString());
                    // The selected items' text is passed on, not their positions.
                    onButtonPressed(mSelected, sortv.getSelectedItem().toString(), dirv.getSelectedItem().toString());
                }
            });
            String negative = getResources().getString(R.string.cancel_sort_beacon_entries);
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                // Cancelling neither copies mChecked into mSelected nor calls the listener.
                public void onClick(DialogInterface dialog, int id) {
                    Log.d(TAG, "negative button");
                }
            });
            final AlertDialog myDialog = builder.create();
            // The button views exist only once the dialog is shown, so their colour is set in the
            // show listener rather than right after create.
            myDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {

                    int c = getResources().getColor(
                            R.color.colorPrimaryDark);
                    myDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setTextColor(c);
                    myDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setTextColor(c);

                }
            });
            return myDialog;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return isInLayout() ? mCustomView : super.onCreateView(inflater, container, savedInstanceState);
    }


    private void setupSortSpinner(Spinner sortv) {
        // indexOf compares with equals, so mSort must match a resource entry exactly; an unmatched
        // value gives -1.
        int index = mSortArray.indexOf(mSort);
        sortv.setSelection(index);

        sortv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int p = sortv.getSelectedItemPosition();
                Log.d(TAG, "sortv onItemSelected " + i + "  " + l + " " + p);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d(TAG, "onNothingSelected");
            }
        });
    }

    private void setupDirectionSpinner(Spinner dirv) {
        // Same lookup as the sort spinner: mDirection must equal an entry of the direction array
        // to be found.
        int index = mDirectionArray.indexOf(mDirection);
        dirv.setSelection(index);
        dirv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int p = dirv.getSelectedItemPosition();
                Log.d(TAG, "dirv onItemSelected " + i + "  " + l + " " + p);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d(TAG, "onNothingSelected");
            }
        });
    }
    public void onButtonPressed(boolean[] values, String sort, String direction) {
        if (mListener != null) {
            // return a list of Strings that are checked
            List<String> stringlist = new LinkedList<String>();
            // Collects the label text at each true position, e.g. labels {A, B, C} with values
            // {true, false, true} give [A, C]; values must not be longer than mLabels.
            for (int i = 0; i < values.length; i++) {
                if (values[i]) {
                    stringlist.add(mLabels[i].toString());
                }
            }
            mListener.onSortFragmentInteraction(stringlist, sort, direction);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        // The host activity must implement the listener; any other context makes attachment fail
        // with a RuntimeException.
        if (context instanceof OnSortFragmentInteractionListener) {
            mListener = (OnSortFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSortFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
        mListener = null;
    }

    /**
     * Called from each row toggle with that row's position; it only logs.
     */
    public void onListItemClick(int position, int id) {
        Log.d(TAG, "onListItemClick " + position);
    }

    /**
     * This interface must be implemented by activities/Fragments that contain this fragment
     */
    public interface OnSortFragmentInteractionListener {
        /**
         * On button pressed
         * @param list list of beacon types
         * @param sort type of field to sort on
         * @param direction Asc of Desc
         */
        void onSortFragmentInteraction(List<String> list,
                                       String sort,
                                       String direction);
    }

    /**
     * An inner class, so rows can read and write the fragment's mChecked and check isAdded.
     */
    private class SortRecyclerViewAdapter extends RecyclerView.Adapter<SortRecyclerViewAdapter.ViewHolder> {

        CharSequence[] mEntries;
        protected final Context mContext;

        public SortRecyclerViewAdapter(Context context, CharSequence[] entries) {
            mEntries = entries;
            mContext = context;
        }

        @Override
        public int getItemCount() {
            // One row per label.
            return mEntries.length;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.labeledcheckbox, parent, false);
            Log.d(TAG,"onCeateVieHolder  " + viewType + " " + parent + " " + view);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // only bind while the fragment is attached
            if (isAdded()) {
                final ViewHolder finalholder = holder;
                ViewHolder vh = holder;
                vh.mLabeledCheckBox.setLabel(mEntries[position].toString());
                // Restores the row from mChecked, which each toggle updates.
                vh.mLabeledCheckBox.setChecked(mChecked[position]);
                Log.d(TAG,"onBindViewHolder " + position + " " + mEntries[position] + " " + mChecked[position]);

                // The listener is replaced on every bind, so a recycled row never writes to its
                // old position; the position is read with getAdapterPosition at toggle time rather
                // than taken from the bind argument.
                vh.mLabeledCheckBox.setOnEditorActionListener(new LabeledCheckBox.OnValueEditedListener() {
                    @Override
                    public boolean onValueEdited(LabeledCheckBox ltv, boolean value) {
                        mChecked[finalholder.getAdapterPosition()] = value;
                        onListItemClick(finalholder.getAdapterPosition(),0);
                        return true;
                    }
                });
            }
        }

        // basic RecyclerViewAdapter ViewHolder.
        public class ViewHolder extends RecyclerView.ViewHolder {
            View mView;
            LabeledCheckBox mLabeledCheckBox;
            CheckBox mCheckBox;
            TextView mLabel;

            public ViewHolder(View itemView) {
                super(itemView);
                mView = itemView;
                // The root of the labeledcheckbox layout must be a LabeledCheckBox for this cast;
                // the checkbox and label are looked up inside it.
                mLabeledCheckBox = (LabeledCheckBox) mView;
                mCheckBox = (CheckBox) mView.findViewById(R.id.LTVCheckbox);
                mLabel = (TextView) mView.findViewById(R.id.Label);
            }
        }
    }
}
