/*
 * Binds one EMOTA parameter's name value to an editable labeled text field and writes user edits
 * back. setValues(Parameter) fills the field and stores the name value object on the view under
 * the "parametervalue" extra. The edit listener later reads that extra, sets the value from the
 * typed text and passes it to the owning BeaconParameterListActivity's edit table. So
 * setValues(Parameter) has to run before any edit is handled.
 */
package com.galmerio.emotaparameters;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.galmerio.embeaconlib.parameters.EMOTAParameter;
import com.galmerio.embeaconlib.parameters.Parameter;
import com.galmerio.embeaconlib.parameters.ParameterValueTypes.ParameterValue;
import com.galmerio.layoutlibrary.LabeledTextView;

import java.util.HashMap;

/**
 * A fragment representing a specific emota firmware update parameter
 */
class ParametersEMOTAFragment extends BeaconParameterDetailFragment.ParametersSpecific {
    private static final String TAG = "ParametersEMOTAFrag";
    OnValueEditedListener mValueListener;
    public HashMap<Integer,View> mapRid_View = new HashMap<Integer,View>();

    LabeledTextView mNameView;

    /**
     * The name field is looked up by id under this layout and recorded in mapRid_View; the
     * listener is attached now but has nothing to act on until setValues(Parameter) puts the
     * extra.
     */
    ParametersEMOTAFragment(BeaconParameterDetailFragment mfragment, final Parameter parameter, View layout) {
        super(mfragment,parameter,layout);

        Log.d(TAG, "ParametersEMOTAFragment() " + hashCode());

        OnValueEditedListener mValueListener = new OnValueEditedListener();

        mNameView = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, layout, R.id.EMOUKD_EMOTA_NAME);
        mNameView.setOnEditorActionListener(mValueListener);

    }// end edp constructor


    /**
     *
     * called when the text in a field has been edited
     */
    class OnValueEditedListener implements LabeledTextView.OnValueEditedListener {
        public boolean onValueEdited(LabeledTextView v, String value) {

            Log.d(TAG, String.format("onValueEdited %d %s -%s", mParameter.getIndex(), value,v.mTextInputFormat));

            Object o = v.getExtra("parametervalue");
            ParameterValue pv = (ParameterValue) o;
            // No format is passed here (null), and nothing is validated before the value is set.
            setValues(pv,value,null);

            final Activity a = mFragment.getActivity();
            // update the value
            mActivity = (BeaconParameterListActivity) a;
            // If the fragment has no activity, the value is changed in memory but not written to
            // the edit table; a host that is not a BeaconParameterListActivity makes the cast
            // above throw.
            if (mActivity != null) {
                mActivity.writeParameterValuetoEditTable(pv);
            }
            return false;
        }
        public boolean onValueEdited(LabeledTextView v, String value, String format) {
            Log.d(TAG, String.format("onValueEdited %d %s %s", mParameter.getIndex(), value,format));

            Object o = v.getExtra("parametervalue");
            ParameterValue pv = (ParameterValue) o;
            setValues(pv,value,format);

            final Activity a = mFragment.getActivity();
            // update the value
            mActivity = (BeaconParameterListActivity) a;
            if (mActivity != null) {
                mActivity.writeParameterValuetoEditTable(pv);
            }
            return false;
        }
    }

    /**
     * Used by both listener forms; the value object does all parsing of the text and format.
     */
    public void setValues(ParameterValue param, String value, String format) {
        param.initFromDisplayValue(value, format);
    }

    public void setValues(Parameter parameter) {
        mParameter = parameter;
        Log.d(TAG, String.format("setValues(%d) " + hashCode(), parameter.getIndex()));

        mSpecificParameter = parameter.mSpecificParameter;
        final EMOTAParameter empw = (EMOTAParameter) mSpecificParameter;
        if (mSpecificParameter != null) {

            mNameView.setValue(empw.mNameValue.getDisplayValue());
            mNameView.putExtra("parametervalue", empw.mNameValue);
            // Index 0 hides the whole layout held in mLayout with View.GONE, so it neither shows
            // nor takes space; other indexes leave visibility unchanged.
            if(parameter.getIndex() == 0) {
                mLayout.setVisibility(View.GONE);
            }
        }
    }

}
