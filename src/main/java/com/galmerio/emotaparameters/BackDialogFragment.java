/*
 * Shows the confirmation dialog for leaving a beacon's parameter list and reports the chosen
 * action to a listener. newInstance stores the beacon name, edit count and listener, and
 * onCreateDialog builds an AlertDialog around a layout with three radio buttons, checking one by
 * default from the edit count. Clicks on the radio buttons keep the checked button's view id in
 * mSelectedItem, and OK passes that id to the listener together with mStatusCallback. The listener
 * can use that callback to write text into the dialog's status line, and Cancel only logs.
 */
package com.galmerio.emotaparameters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

public class BackDialogFragment extends DialogFragment {
    private static final String TAG = "BackDialogFragment";

    /**
     * Set by newInstance, or by onAttach when the system recreates the fragment.
     */
    BeaconParameterListActivity mActivity;
    String mBeaconName;
    private OnFragmentInteractionListener mListener;
    private View.OnClickListener mbuttonClickListener;
    /**
     * Holds a radio button view id such as R.id.backdialogdiscard, not a list position, and that
     * id is the value the listener receives.
     */
    int mSelectedItem;
    int mEditCount;
    /**
     * Null until onCreateDialog has run, so BackupDialogFragmentStatus.setStatus can only be used
     * once the dialog is built.
     */
    TextView mStatus;
    View mCustomView;

    /**
     * Sent with every OK press so that the listener can report back into this dialog's status
     * line.
     */
    BackupDialogFragmentStatus mStatusCallback = new BackupDialogFragmentStatus();

    public BackDialogFragment() {

    }

    /**
     * The listener and activity are held only in fields, not in the arguments, so after the system
     * recreates the fragment onAttach has to supply them.
     */
    public static BackDialogFragment newInstance(BeaconParameterListActivity activity,
                                                 OnFragmentInteractionListener listener,
                                                 String beaconName,
                                                 int editcount) {
        BackDialogFragment fragment = new BackDialogFragment();
        // Name and edit count go into the arguments too, so that an instance recreated by the
        // system has them.
        Bundle args = new Bundle();
        args.putString("beaconName", beaconName);
        args.putInt("editCount", editcount);
        fragment.setArguments(args);
        fragment.mActivity = activity;
        fragment.mBeaconName = beaconName;
        fragment.mListener = listener;
        fragment.mEditCount = editcount;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment was built with the bare constructor instead of newInstance, and
        // then the fields keep their defaults.
        if (getArguments() != null) {
            mBeaconName = getArguments().getString("beaconName");
            mEditCount = getArguments().getInt("editCount");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Custom View example");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        mCustomView = inflater.inflate(R.layout.back_dialog, null);
        mbuttonClickListener = new MyOnClickListener();

        TextView help = (TextView) mCustomView.findViewById(R.id.description);
        help.setText(R.string.inputdialogdescription);


        RadioButton bNVM = (RadioButton) mCustomView.findViewById(R.id.backdialogwriteNVM);
        RadioButton bRAM = (RadioButton) mCustomView.findViewById(R.id.backdialogwriteRAM);
        RadioButton bNONE = (RadioButton) mCustomView.findViewById(R.id.backdialogdiscard);

        // Looks up the same R.id.description view as help above, so the text set there is replaced
        // by the formatted beacon description.
        TextView description = (TextView) mCustomView.findViewById(R.id.description);

        String format = getResources().getString(R.string.backdialogdescription);
        description.setText(String.format(format, mBeaconName));

        mStatus = (TextView) mCustomView.findViewById(R.id.backdialogstatus);

        // The click listener only runs on user clicks, so mSelectedItem has to match the button
        // checked here. For example, an edit count of 3 preselects the RAM button and 0 preselects
        // discard.
        if (mEditCount > 0) {
            bRAM.setChecked(true);
            mSelectedItem = R.id.backdialogwriteRAM;
        } else {
            bNONE.setChecked(true);
            mSelectedItem = R.id.backdialogdiscard;
        }

        bNVM.setOnClickListener(mbuttonClickListener);
        bRAM.setOnClickListener(mbuttonClickListener);
        bNONE.setOnClickListener(mbuttonClickListener);

        builder.setView(mCustomView);

        // Replaces the title set when the builder was created.
        builder.setTitle(R.string.backdialogtitle);

        // Add action buttons
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "positiveButton " + id);
                        Log.d(TAG, "  entry " + mSelectedItem);


                        // Sends the view id of the checked radio button, which the listener
                        // compares against R.id values.
                        onButtonPressed(mSelectedItem, mStatusCallback);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "negativeButton " + id);

                    }
                });
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_back_dialog, container, false);
    }

    /**
     * Dropped silently when no listener is set, which is the case after onDetach.
     */
    public void onButtonPressed(int value, BackupDialogFragmentStatus statusCallback) {
        if (mListener != null) {
            mListener.onFragmentInteraction(value, statusCallback);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An instance recreated by the system reports to the activity it is attached to now.
        if (mListener == null && context instanceof BeaconParameterListActivity) {
            mActivity = (BeaconParameterListActivity) context;
            mListener = mActivity.new MyBackDialogListener();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    class MyOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Log.d(TAG, "onClick " + view);
            // The cast means this listener may only be attached to RadioButtons.
            RadioButton button = (RadioButton) view;
            Log.d(TAG, String.format("onClick %d", button.getId()));

            mSelectedItem = button.getId();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int value, BackupDialogFragmentStatus statusCallback);
    }

    /**
     * An inner class, not a static one, so it can reach the fragment's resources and mStatus, and
     * it needs the fragment attached for getResources.
     */
    public class BackupDialogFragmentStatus {
        public void setStatus(String status) {
            String format = getResources().getString(R.string.backupdialogstatusformat);
            mStatus.setText(String.format(format, status));
        }
    }
}
