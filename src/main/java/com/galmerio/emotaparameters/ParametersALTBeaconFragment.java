/*
 * Shows and edits the fields of an AltBeacon frame: a GUID, major and minor IDs, a beacon code and
 * a company code. The constructor finds five LabeledTextViews in the given layout and hooks one
 * edit listener to all of them. setValues then fills each view with its value's display text and
 * stores the value object on the view as the "parametervalue" extra. When a view reports an edit,
 * the listener reads that extra back, validates the new text, applies it to the value object and
 * passes the object to the hosting BeaconParameterListActivity to be written. setValues must run
 * before any edit so that each view carries its value.
 */
package com.galmerio.emotaparameters;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.galmerio.embeaconlib.parameters.ALTBeaconParameter;
import com.galmerio.embeaconlib.parameters.Parameter;
import com.galmerio.embeaconlib.parameters.ParameterValueTypes;
import com.galmerio.layoutlibrary.LabeledTextView;

import java.util.HashMap;

/**
 * AltBeacon Frame render
 */
class ParametersALTBeaconFragment extends BeaconParameterDetailFragment.ParametersSpecific {
    private static final String TAG = "ParametersALTFrag";

    /**
     * Maps each layout resource id to its view; addTypeViewX fills it as the views are looked up.
     */
    public HashMap<Integer, View> mapRid_View = new HashMap<>();

    ParametersALTBeaconFragment.OnValueEditedListener mValueListener;

    LabeledTextView mGuidView;
    LabeledTextView mMajorIdView;
    LabeledTextView mMinorIdView;
    LabeledTextView mBeaconCodeView;
    LabeledTextView mCompanyCodeView;

    ParametersALTBeaconFragment(BeaconParameterDetailFragment f, Parameter p, View layout) {
        super(f, p, layout);
        Log.d(TAG, "ParametersALTBeaconFragment() " + hashCode());

        // One listener instance serves all five views and tells them apart only through the extra
        // each view carries.
        ParametersALTBeaconFragment.OnValueEditedListener mValueListener = new ParametersALTBeaconFragment.OnValueEditedListener();

        mGuidView = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, layout, R.id.EMOUKD_ALT_GUID);
        mGuidView.setOnEditorActionListener(mValueListener);
        mMajorIdView = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, layout, R.id.EMOUKD_ALT_MAJOR);
        mMajorIdView.setOnEditorActionListener(mValueListener);
        mMinorIdView = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, layout, R.id.EMOUKD_ALT_MINOR);
        mMinorIdView.setOnEditorActionListener(mValueListener);
        mBeaconCodeView = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, layout, R.id.EMOUKD_ALT_BCNCODE);
        mBeaconCodeView.setOnEditorActionListener(mValueListener);
        mCompanyCodeView = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, layout, R.id.EMOUKD_ALT_MFGID);
        mCompanyCodeView.setOnEditorActionListener(mValueListener);
    }

    @Override
    public void setValues(Parameter p) {
        mParameter = p;
        Log.d(TAG, String.format("setValues(%d) " + hashCode(), p.getIndex()));
        // Expects the specific part to be an ALTBeaconParameter or null; any other type throws
        // ClassCastException at the cast below.
        mSpecificParameter = p.mSpecificParameter;
        ALTBeaconParameter myParameter = (ALTBeaconParameter) mSpecificParameter;

        if (mSpecificParameter != null) {
            if (myParameter != null) {
                // Each view renders its value in the view's own output format. The value object
                // itself is stored as the extra, so a later edit updates that same object.
                mGuidView.setValue(myParameter.mGuidValue.getDisplayValue(mGuidView.mTextOutputFormat));
                mGuidView.putExtra("parametervalue", myParameter.mGuidValue);

                mMajorIdView.setValue(myParameter.mMajorIdValue.getDisplayValue(mMajorIdView.mTextOutputFormat));
                mMajorIdView.putExtra("parametervalue", myParameter.mMajorIdValue);

                mMinorIdView.setValue(myParameter.mMinorIdValue.getDisplayValue(mMinorIdView.mTextOutputFormat));
                mMinorIdView.putExtra("parametervalue", myParameter.mMinorIdValue);

                mBeaconCodeView.setValue(myParameter.mBeaconCodeValue.getDisplayValue(mBeaconCodeView.mTextOutputFormat));
                mBeaconCodeView.putExtra("parametervalue", myParameter.mBeaconCodeValue);

                mCompanyCodeView.setValue(myParameter.mCompanyCodeValue.getDisplayValue(mCompanyCodeView.mTextOutputFormat));
                mCompanyCodeView.putExtra("parametervalue", myParameter.mCompanyCodeValue);
            }
        }
    }

    /**
     * Both callbacks do the same work and differ only in where the input format comes from: the
     * view's mTextInputFormat or the explicit argument.
     */
    class OnValueEditedListener implements LabeledTextView.OnValueEditedListener {
        @Override
        public boolean onValueEdited(LabeledTextView ltv, String newValue) {
            Log.d(TAG, String.format("onValueEdited %d %s -%s", mParameter.getIndex(), newValue, ltv.mTextInputFormat));

            Object e = ltv.getExtra("parametervalue");
            ParameterValueTypes.ParameterValue pv = (ParameterValueTypes.ParameterValue) e;

            // Text that fails validation leaves the value unchanged and writes nothing.
            if (pv.validateFromDisplayValue(newValue, ltv.mTextInputFormat)) {
                pv.initFromDisplayValue(newValue, ltv.mTextInputFormat);

                // The activity is looked up again on every edit. If the fragment has no activity,
                // the value object is still updated in memory but nothing is written.
                Activity a = mFragment.getActivity();
                mActivity = (BeaconParameterListActivity) a;
                if (mActivity != null) {
                    mActivity.writeParameterValuetoEditTable(pv);
                }
            }

            // Returns false whether or not the edit was applied.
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
