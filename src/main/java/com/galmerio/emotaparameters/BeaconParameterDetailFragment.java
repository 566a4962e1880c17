/*
 * Edits one beacon parameter, chosen by the INDEX argument, through a per-parameter edit table.
 * onCreate reads the index and replaces the static view maps, onViewCreated registers the common
 * panel and one panel per advertisement type, and onActivityCreated takes the activity's parameter
 * set, registers a content observer and sets the toolbar title. onResume asks the activity to copy
 * the entry into the edit table. The loader callback swapEditCursor then finds the row for mIndex,
 * builds mParameter, snapshots the starting values once and calls setParameters. That method shows
 * only the panel for the parameter's type and fills it through a ParametersSpecific subclass. The
 * buttons go back after keeping the edits (OK), reinserting the snapshot (Cancel), deleting the
 * edit row (Revert) or asking the activity for factory values.
 */
package com.galmerio.emotaparameters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galmerio.embeaconlib.EMOTAParameters;
import com.galmerio.embeaconlib.IEMOTAServiceHandler;
import com.galmerio.embeaconlib.database.EMContentProvider;
import com.galmerio.embeaconlib.database.EMParameterTable;
import com.galmerio.embeaconlib.parameters.IParameterValues;
import com.galmerio.embeaconlib.parameters.Parameter;
import com.galmerio.embeaconlib.parameters.ParameterValueTypes;
import com.galmerio.layoutlibrary.LabeledCheckBox;
import com.galmerio.layoutlibrary.LabeledSpinnerView;
import com.galmerio.layoutlibrary.LabeledTextView;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;

public class BeaconParameterDetailFragment extends Fragment implements BeaconParameterDetailLoader.Callbacks
        {

    private static final String TAG = "BeaconPDetailF";  // limit log tag to 23 charachters
    /**
     * Counts instances constructed in this process. The log tags append the current count, not
     * this instance's mInstanceId.
     */
    private static int newcount = 0;
    private int mInstanceId;

    /**
     * Arguments key for the parameter index. onCreate reads it without a null check, so every
     * instance must be given arguments.
     */
    public static final String INDEX = "INDEX";
    public static final String CONTENTVALUES = "CONTENTVALUES";

    BeaconParameterListActivity mActivity;
    int mIndex;
    Parameter mParameter;

    /**
     * Cancel baseline. It is reset in onCreate and filled by the first matching cursor row.
     */
    ContentValues mStartParameterCV;

    private Button mOkButton;
    private Button mCancelButton;
    private Button mRevertBeaconButton;
    private Button mRevertFactoryButton;

    ParametersCommonView mParametersCommon;
    ParametersSpecific mParametersSpecific;

    /**
     * Static, so they are shared by all instances, and each onCreate replaces them with empty
     * maps. Lookups therefore refer to the views of the instance created most recently.
     */
    public static HashMap<Integer, View> mapRid_View;
    public static HashMap<Integer, View> mapType_View;

    /**
     * Copied from the activity in onActivityCreated and needed by swapEditCursor to decode rows.
     */
    private EMOTAParameters mEMOTAParmeters;
    protected DataSetObserver mDataSetObserver;
    private Handler mCOHandler;
    private MyContentObserver mContentObserver;
    View mView;

    public BeaconParameterDetailFragment() {
        Log.d(TAG, "BeaconParameterDetailFragment-" + newcount);
        mInstanceId = newcount;
        newcount++;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIndex = getArguments().getInt(INDEX);

        mapRid_View = new HashMap<>();
        mapType_View = new HashMap<>();

        Log.d(TAG+newcount, "onCreate " + mIndex);

        // Cleared so that the next matching cursor row sets a new baseline.
        mStartParameterCV = null;
    }

    @Override
    public void swapEditCursor(Cursor data) {
        Log.d(TAG, "swapEditCursor " + data.getCount());
        mActivity.setEditCount(data.getCount());
        if (data.getCount() == 0) {
            return;
        }
        // Throws IllegalArgumentException if the cursor has no PARAMETER_INDEX column.
        int i = data.getColumnIndexOrThrow("PARAMETER_INDEX");

        data.moveToPosition(0);
        while (data.isAfterLast() == false) {
            int index = data.getInt(i);
            if (index == mIndex) {
                mParameter = EMParameterTable.setParameterFromCursor(mEMOTAParmeters, data);
                // Snapshot taken only once, so later cursor swaps carrying edited values do not
                // move the Cancel baseline. It keeps its own copy of the data bytes, which the
                // edits write into.
                if (mStartParameterCV == null) {
                    mStartParameterCV = EMParameterTable.getContentValues(mEMOTAParmeters, mParameter);
                    mStartParameterCV.put(EMParameterTable.DATA_COLUMN, mParameter.mData.clone());
                }

                setParameters();
                return;
            }

            data.moveToNext();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.beaconparameter_detail, container, false);

        mView = rootView;
        Log.d(TAG + newcount, "onCreateView");

        mOkButton = (Button) mView.findViewById(R.id.detailOK);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes nothing itself, so the values already in the edit table are what remain.
                mActivity.onBackPressed();
            }
        });


        mCancelButton = (Button) mView.findViewById(R.id.detailCancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The insert runs on a background thread while the back navigation below happens
                // at once, without waiting for it. If no matching row has arrived yet, the task is
                // handed a null snapshot.
                AsyncTask<ContentValues, Integer, Integer> task = new AsyncTask<ContentValues, Integer, Integer>() {
                    @Override
                    protected Integer doInBackground(ContentValues... contentValues) {
                        ContentResolver cr = mActivity.getContentResolver();
                        ContentValues pcv = contentValues[0];

                        Log.d(TAG, "CancelButton " + mParameter);
                        Log.d(TAG, "CancelButton start " + mStartParameterCV);

                        // restore the values the edit started with
                        cr.insert(EMParameterTable.TABLE_EDIT_CONTENT_URI(), pcv);
                        return 1;
                    }
                };
                task.execute(mStartParameterCV);
                mActivity.onBackPressed();
            }
        });

        mRevertBeaconButton = (Button) mView.findViewById(R.id.detailRevert);
        mRevertBeaconButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
                    @Override
                    protected Integer doInBackground(Integer... index) {
                        ContentResolver cr = mActivity.getContentResolver();

                        // Limits the delete to this parameter's edit row. For example, mIndex 4
                        // gives "PARAMETER_INDEX == 4".
                        String where = "PARAMETER_INDEX == " + mIndex;
                        cr.delete(EMParameterTable.TABLE_EDIT_CONTENT_URI(), where, null);


                        Log.d(TAG, "RevertButton " + mParameter);
                        Log.d(TAG, "RevertButton start " + mStartParameterCV);

                        return 1;
                    }
                };
                task.execute();
                mActivity.onBackPressed();
            }
        });
        mRevertFactoryButton = (Button) mView.findViewById(R.id.detailRevertFactory);
        mRevertFactoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The factory reset is left to the activity, and this fragment only navigates back
                // afterwards.
                mActivity.setEntryToFactory(mIndex);
                mActivity.onBackPressed();
            }
        });


        return rootView;
    }

    /**
     * Every panel is registered by its resource id, but only panels with a type go into
     * mapType_View. That keeps the common panel out of the show/hide loop in setParameters.
     */
    void addTypeView(View parent, int resource, IEMOTAServiceHandler.AdvertisementTypes_Enum type) {

        View f;

        f = parent.findViewById(resource);
        mapRid_View.put(resource, f);

        if (type != null) {
            mapType_View.put(type.getValue(), f);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG + newcount, "onViewCreated");

        // Null type, so this panel is never hidden when the type changes.
        addTypeView(view, R.id.AdvertisementCommon, null);

        addTypeView(view, R.id.ParametersEMBeacon, IEMOTAServiceHandler.AdvertisementTypes_Enum.EMBEACON_IDX);

        addTypeView(view, R.id.ParametersIDData, IEMOTAServiceHandler.AdvertisementTypes_Enum.IDDATA_TYPE_IDX);

        addTypeView(view, R.id.ParametersAltBeacon, IEMOTAServiceHandler.AdvertisementTypes_Enum.ALTBEACON_TYPE_IDX);

        addTypeView(view, R.id.ParametersEddystoneUID, IEMOTAServiceHandler.AdvertisementTypes_Enum.EDDYSTONE_UID_TYPE_IDX);

        addTypeView(view, R.id.ParametersEddystoneURL, IEMOTAServiceHandler.AdvertisementTypes_Enum.EDDYSTONE_URL_TYPE_IDX);

        addTypeView(view, R.id.ParametersEMOTA, IEMOTAServiceHandler.AdvertisementTypes_Enum.EMOTA_TYPE_IDX);

    }


    /**
     * Returns at once while mParameter is null. Otherwise it refills the common panel, makes the
     * panel whose type key equals the parameter's type visible and hides the rest. For example, an
     * Eddystone URL parameter leaves that one panel visible and the other five GONE.
     */
    void setParameters() {
        if (mParameter == null) {
            return;
        }
        Log.d(TAG+newcount, "setParameters " + mParameter.toString());
        int type = mParameter.getType();

        View mLayout = mapType_View.get(new Integer(type));

        int index = mParameter.getIndex();

        // A new common view object is built on each call, bound to the panel registered in
        // onViewCreated.
        mParametersCommon = new ParametersCommonView(this, mapRid_View.get(R.id.AdvertisementCommon));

        mParametersCommon.setValues(mParameter);


        // compare each Parameter type with what was passed in.
        // If there is a match make the layout visible
        // if not make the layout GONE.
        for (Integer key : mapType_View.keySet()) {
            if (key.intValue() == type) {
                View f = mapType_View.get(key);
                f.setVisibility(View.VISIBLE);
            } else {
                View f = mapType_View.get(key);
                f.setVisibility(View.GONE);
            }
        }


        // Gets the registered panel for this type, or null if the type was never registered. The
        // factory returns null for any type outside the six it knows, and then no specific values
        // are set.
        mParametersSpecific = ParametersSpecific.ParametersSpecificFactory(this, mParameter, mapType_View.get(new Integer(type)));

        if (mParametersSpecific != null) {
            mParametersSpecific.setValues(mParameter);
        }

    }

    /**
     * Base class for the per-type panels. It keeps the parameter, the owning fragment, its
     * activity and the panel view, and subclasses fill the panel in setValues.
     */
    static abstract class ParametersSpecific {

        /**
         * These constants copy the library's byte-array value-type codes so the maps below can use
         * them.
         */
        public static final Integer ParameterTypeString = ParameterValueTypes.ParameterValue.ByteArrayParameterString;

        public static final Integer ParameterTypeHEX = ParameterValueTypes.ParameterValue.ByteArrayParameterHEX;

        public static final Integer ParameterTypeGUID = ParameterValueTypes.ParameterValue.ByteArrayParameterGUID;

        public static final Integer ParameterTypeEDDYURL = ParameterValueTypes.ParameterValue.ByteArrayParameterEDDYURL;

        public static final Integer ParameterTypeMAC = ParameterValueTypes.ParameterValue.ByteArrayParameterMAC;

        public static final Integer ParameterTypeNumeric = ParameterValueTypes.ParameterValue.ByteArrayParameterNumeric;

        Parameter mParameter;

        BeaconParameterDetailFragment mFragment;
        BeaconParameterListActivity mActivity;
        View mLayout;
        IParameterValues mSpecificParameter;


        /**
         * Checks the type against each of the six advertisement types in turn and returns null
         * when none matches.
         */
        static ParametersSpecific ParametersSpecificFactory(BeaconParameterDetailFragment frag, Parameter parameter, View layout) {
            ParametersSpecific specific = null;
            int type = parameter.getType();


            if (type == IEMOTAServiceHandler.AdvertisementTypes_Enum.EMBEACON_IDX.getValue()) {
                return new ParametersEMBeaconFragment(frag, parameter, layout);
            } else if (type == IEMOTAServiceHandler.AdvertisementTypes_Enum.IDDATA_TYPE_IDX.getValue()) {
                return new ParametersIDDataFragment(frag, parameter, layout);
            } else if (type == IEMOTAServiceHandler.AdvertisementTypes_Enum.EDDYSTONE_UID_TYPE_IDX.getValue()) {
                return new ParametersEDUIDFragment(frag, parameter, layout);
            } else if (type == IEMOTAServiceHandler.AdvertisementTypes_Enum.EDDYSTONE_URL_TYPE_IDX.getValue()) {
                return new ParametersEDURLFragment(frag, parameter, layout);
            } else if (type == IEMOTAServiceHandler.AdvertisementTypes_Enum.ALTBEACON_TYPE_IDX.getValue()) {
                return new ParametersALTBeaconFragment(frag, parameter, layout);
            } else if (type == IEMOTAServiceHandler.AdvertisementTypes_Enum.EMOTA_TYPE_IDX.getValue()) {
                return new ParametersEMOTAFragment(frag, parameter, layout);
            }
            return specific;
        }

        ParametersSpecific(BeaconParameterDetailFragment frag, Parameter parameter, View layout) {
            mFragment = frag;
            // Casts the hosting activity, so the fragment must be attached to a
            // BeaconParameterListActivity when a panel is built.
            mActivity = (BeaconParameterListActivity) frag.getActivity();
            mLayout = layout;
            mParameter = parameter;
        }

        public int getParameterType() {
            return mParameter.getType();
        }

        /**
         * Maps LabeledTextView text types to parameter value types, and mTypeMapPVtoLayout holds
         * the same pairs the other way round. A new type must be added to both.
         */
        private static HashMap<Integer, Integer> mTypeMapLayouttoPV = new HashMap<Integer, Integer>() {
            {
                put(LabeledTextView.TextTypeString, ParameterTypeString);
                put(LabeledTextView.TextTypeHEX, ParameterTypeHEX);
                put(LabeledTextView.TextTypeGUID, ParameterTypeGUID);
                put(LabeledTextView.TextTypeEDDYURL, ParameterTypeEDDYURL);
                put(LabeledTextView.TextTypeMAC, ParameterTypeMAC);
                put(LabeledTextView.TextTypeNumeric, ParameterTypeNumeric);
            }
        };

        private static HashMap<Integer, Integer> mTypeMapPVtoLayout = new HashMap<Integer, Integer>() {
            {
                put(ParameterTypeString, LabeledTextView.TextTypeString);
                put(ParameterTypeHEX, LabeledTextView.TextTypeHEX);
                put(ParameterTypeGUID, LabeledTextView.TextTypeGUID);
                put(ParameterTypeEDDYURL, LabeledTextView.TextTypeEDDYURL);
                put(ParameterTypeMAC, LabeledTextView.TextTypeMAC);
                put(ParameterTypeNumeric, LabeledTextView.TextTypeNumeric);
            }
        };

        public abstract void setValues(Parameter parameter);
    }




    /**
     * Finds the view under parent, records it in the given map under its resource id and returns
     * it typed. The cast throws ClassCastException if the id belongs to a different kind of view.
     */
    static LabeledTextView addTypeViewX(HashMap<Integer, View> map, View parent, int resource) {

        LabeledTextView f;

        f = (LabeledTextView) parent.findViewById(resource);
        map.put(resource, f);

        return f;
    }


    static public LabeledSpinnerView addSpinnerViewX(HashMap<Integer, View> map, View mLayout, int r) {
        LabeledSpinnerView f = (LabeledSpinnerView) mLayout.findViewById(r);
        map.put(new Integer(r), f);
        return f;

    }

    static public LabeledCheckBox addCheckBoxX(HashMap<Integer, View> map, View l, int r) {
        LabeledCheckBox f = (LabeledCheckBox) l.findViewById(r);
        map.put(r, f);
        return f;

    }

    /**
     * On a data change it reloads the parameter for mIndex from the activity and redraws. newIndex
     * is read only for the log line.
     */
    class MyDataSetObserver extends DataSetObserver {
        private final BeaconParameterDetailFragment mFragment;

        MyDataSetObserver(BeaconParameterDetailFragment f) {
            mFragment = f;
        }

        @Override
        public void onChanged() {
            Log.d(TAG + newcount, "MyDataSetObserver onChange " + mIndex + " ");
            int newIndex = mFragment.getArguments().getInt(INDEX);
            mParameter = mActivity.getParameterFromIndex(mIndex);
            Log.d(TAG + newcount, String.format("onChanged %d %d %d", mIndex, mParameter.getIndex(), newIndex));
            setParameters();
            mView.requestLayout();
        }

        @Override
        public void onInvalidated() {
            Log.d(TAG + newcount, "MyDataSetObserver onInvalidated " + mIndex + " ");
        }
    }

    /**
     * The content observer registered here is paired with the unregister in onDestroy.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        Log.d(TAG + newcount, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        Activity a = getActivity();
        mActivity = (BeaconParameterListActivity) a;

        mDataSetObserver = new MyDataSetObserver(this);


        mEMOTAParmeters = mActivity.mEMOTAParameters;

        int index =  getArguments().getInt(INDEX);

        Log.d(TAG + newcount, "onActivityCreate new " + index + " old " + mIndex);
        mIndex = index;



        mCOHandler = new Handler();
        mContentObserver = new MyContentObserver(mCOHandler);
        ContentResolver cr = mActivity.getContentResolver();
        // With notifyForDescendants false, only changes reported for this exact URI reach the
        // observer.
        cr.registerContentObserver(EMContentProvider.Constants.PARAMETER_EDIT_CONTENT_URI, false, mContentObserver);

        mActivity = (BeaconParameterListActivity) getActivity();

        if (mActivity.mEMOTAParameters != null) {
            if (mParameter != null) {
                Parameter parameter = mActivity.mEMOTAParameters.getParameter(mIndex);
                int borrowedIndex = parameter == null ? -1 : parameter.getIndex();
                // A mismatch between the requested index, the held parameter and the activity's
                // parameter is only logged.
                if (mIndex != mParameter.getIndex() || borrowedIndex != mIndex) {
                    Log.d(TAG + newcount, String.format("onActivityCreate new %d old %d borrowed %d blue %d", mIndex, index, mParameter.getIndex(), borrowedIndex));
                }
            }
        }
        Toolbar part = (Toolbar) mActivity.findViewById(R.id.toolbar);
        if (part != null) {
            String format = getResources().getString(R.string.parameter_detail_title);
            // Appends the index to the resource title, so index 3 gives "<title> 3".
            part.setTitle(String.format("%s %d", format, mIndex));
        }
        mActivity.updateTextview("");

    }

    @Override
    public void onStart() {
        Log.d(TAG + newcount, "onStart");


        super.onStart();
    }




    @Override
    public void onResume() {
        Log.d(TAG + newcount, "onResume");

        super.onResume();

        // Runs on every resume, while the Cancel snapshot is only taken once after onCreate.
        mActivity.copyToEditTable(mIndex);

    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        Log.d(TAG + newcount, "onAttach ");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG + newcount, "onDetach");
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd,  writer, args);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG + newcount, "onPause");
    }




    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG+ newcount, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relies on mActivity and mContentObserver having been set in onActivityCreated.
        mActivity.getContentResolver().unregisterContentObserver(mContentObserver);
        Log.d(TAG+newcount, "onDestroy");
    }

    /**
     * Its callbacks only log. They arrive through mCOHandler, which is created on the thread that
     * ran onActivityCreated.
     */
    private class MyContentObserver extends ContentObserver

    {
        private static final String TAG = "BeaconPDetailFCO";  // limit log tag to 23 charachters

        public MyContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d(TAG, "onChange " + selfChange);

        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Log.d(TAG, "onChange " + selfChange + " " + uri.toString());
        }
    }


}
