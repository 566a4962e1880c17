/*
 * Shows and edits the namespace and beacon id fields of a frame. The constructor finds two
 * LabeledTextViews in the layout and hooks one shared edit listener to both. setValues fills them
 * from the parameter's EDUIDParameter and stores each value object on its view as the
 * "parametervalue" extra. On an edit, the listener validates the text against that value, applies
 * it and hands the value to BeaconParameterListActivity to be written. setValues must run before
 * edits so that each view carries its value.
 */
package com.galmerio.emotaparameters;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.galmerio.embeaconlib.parameters.EDUIDParameter;
import com.galmerio.embeaconlib.parameters.Parameter;
import com.galmerio.embeaconlib.parameters.ParameterValueTypes;
import com.galmerio.layoutlibrary.LabeledTextView;

import java.util.HashMap;

/**
 * UID beacon frame renderer
 */
class ParametersEDUIDFragment extends BeaconParameterDetailFragment.ParametersSpecific {
    private static final String TAG = "ParametersUIDFrag";

    /**
     * Maps each resource id to its view; addTypeViewX fills it as the views are looked up.
     */
    public HashMap<Integer, View> mapRid_View = new HashMap<>();
    View mLayout;
    OnValueEditedListener mValueListener;

    LabeledTextView mNameSpaceView;
    LabeledTextView mBeaconIdView;

    ParametersEDUIDFragment(BeaconParameterDetailFragment f, Parameter p, View layout) {
        super(f, p, layout);
        Log.d(TAG, "ParametersEDUIDFragment() " + hashCode());

        // The same listener serves both views and finds which value to change from the view's
        // extra.
        ParametersEDUIDFragment.OnValueEditedListener mValueListener = new ParametersEDUIDFragment.OnValueEditedListener();

        mNameSpaceView = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, layout, R.id.EMOUKD_EUID_NAMESPACE);
        mNameSpaceView.setOnEditorActionListener(mValueListener);

        mBeaconIdView = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, layout, R.id.EMOUKD_EUID_BCNID);
        mBeaconIdView.setOnEditorActionListener(mValueListener);
    }

    @Override
    public void setValues(Parameter p) {
        mParameter = p;
        Log.d(TAG, String.format("setValues(%d) " + hashCode(), p.getIndex()));
        mSpecificParameter = p.mSpecificParameter;
        // The cast throws ClassCastException for a specific part of any other type. A null part
        // passes the cast without error and leaves both views untouched.
        EDUIDParameter myParameter = (EDUIDParameter) mSpecificParameter;

        if (mSpecificParameter != null) {
            mNameSpaceView.setValue(myParameter.mNameSpaceValue.getDisplayValue(mNameSpaceView.mTextOutputFormat));
            mNameSpaceView.putExtra("parametervalue", myParameter.mNameSpaceValue);

            mBeaconIdView.setValue(myParameter.mBeaconIdValue.getDisplayValue(mBeaconIdView.mTextOutputFormat));
            mBeaconIdView.putExtra("parametervalue", myParameter.mBeaconIdValue);
        }
    }

    /**
     * The two callbacks differ only in taking the input format from the view or from the argument.
     */
    class OnValueEditedListener implements LabeledTextView.OnValueEditedListener {
        @Override
        public boolean onValueEdited(LabeledTextView ltv, String newValue) {
            Log.d(TAG, String.format("onValueEdited %d %s -%s", mParameter.getIndex(), newValue, ltv.mTextInputFormat));

            Object e = ltv.getExtra("parametervalue");
            ParameterValueTypes.ParameterValue pv = (ParameterValueTypes.ParameterValue) e;

            // Failed validation drops the edit: the value keeps its old content and nothing is
            // written.
            if (pv.validateFromDisplayValue(newValue, ltv.mTextInputFormat)) {
                pv.initFromDisplayValue(newValue, ltv.mTextInputFormat);

                // Without an attached activity, the value object is still changed in memory but
                // not written.
                Activity a = mFragment.getActivity();
                mActivity = (BeaconParameterListActivity) a;
                if (mActivity != null) {
                    mActivity.writeParameterValuetoEditTable(pv);
                }
            }

            return false;
        }

        @Override
        public boolean onValueEdited(LabeledTextView ltv, String newValue, String inputFormat) {
            Log.d(TAG, String.format("onValueEdited %d %s %s", mParameter.getIndex(), newValue, inputFormat));

            Object e = ltv.getExtra("parametervalue");
            ParameterValueTypes.ParameterValue pv = (ParameterValueTypes.ParameterValue) e;

            if (pv.validateFromDisplayValue(newValue, inputFormat)) {
                pv.initFromDisplayValue(newValue, inputFormat);

                Activity a = mFragment.getActivity();
                mActivity = (BeaconParameterListActivity) a;
                if (mActivity != null) {
                    mActivity.writeParameterValuetoEditTable(pv);
                }
            }

            return false;
        }


    }
}
