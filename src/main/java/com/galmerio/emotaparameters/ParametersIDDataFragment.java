/*
 * Shows a beacon's identity data, a GUID plus major and minor ids, in three editable labeled text
 * fields and writes user edits back to the parameter's value objects. setValues(Parameter) fills
 * each field using that field's own output format and attaches the matching value object as the
 * "parametervalue" extra. The one shared edit listener reads that extra, updates the value and
 * sends it to the owning BeaconParameterListActivity's edit table. Because all three fields share
 * the listener, the extra is what routes each edit to the right value.
 */
package com.galmerio.emotaparameters;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.galmerio.embeaconlib.parameters.IDDataParameter;
import com.galmerio.embeaconlib.parameters.Parameter;
import com.galmerio.embeaconlib.parameters.ParameterValueTypes.ParameterValue;
import com.galmerio.layoutlibrary.LabeledTextView;

import java.util.HashMap;

/**
 * A fragment representing a specific emota input parameter
 */
class ParametersIDDataFragment extends BeaconParameterDetailFragment.ParametersSpecific {
    private static final String TAG = "ParametersIDDFrag";
    OnValueEditedListener mValueListener;
    public HashMap<Integer,View> mapRid_View = new HashMap<Integer,View>();

    LabeledTextView mGuidView;
    LabeledTextView mMajorIdView;
    LabeledTextView mMinorIdView;

    View mLayout;


    /**
     * Each field is found by id under parentView and recorded in mapRid_View under that id; one
     * listener instance serves all three.
     */
    ParametersIDDataFragment(BeaconParameterDetailFragment mfragment, final Parameter parameter, View parentView) {
        super(mfragment,parameter,parentView);

        Log.d(TAG, "ParametersIDDataFragment() " + hashCode());

        OnValueEditedListener mValueListener = new OnValueEditedListener();

        mGuidView = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, parentView, R.id.EMOUKD_ID_UUID);
        mGuidView.setOnEditorActionListener(mValueListener);
        mMajorIdView = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, parentView, R.id.EMOUKD_ID_MAJOR);
        mMajorIdView.setOnEditorActionListener(mValueListener);
        mMinorIdView = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, parentView, R.id.EMOUKD_ID_MINOR);
        mMinorIdView.setOnEditorActionListener(mValueListener);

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
            // This form skips validateFromDisplayValue and uses the view's own input format, so
            // any text goes straight to initFromDisplayValue; only the three-argument form filters
            // input.
            pv.initFromDisplayValue(value,v.mTextInputFormat);

            final Activity a = mFragment.getActivity();
            // update the value
            mActivity = (BeaconParameterListActivity) a;
            // With no activity, the value object keeps the change but nothing reaches the edit
            // table.
            if (mActivity != null) {
                mActivity.writeParameterValuetoEditTable(pv);
            }
            return false;
        }
        public boolean onValueEdited(LabeledTextView v, String value, String format) {

            Log.d(TAG, String.format("onValueEdited %d %s %s", mParameter.getIndex(), value,format));

            Object o = v.getExtra("parametervalue");
            ParameterValue pv = (ParameterValue) o;
            // Checked and set with the format passed in; invalid input changes nothing and writes
            // nothing.
            if (pv.validateFromDisplayValue(value, format)) {
                pv.initFromDisplayValue(value, format);
                final Activity a = mFragment.getActivity();
                // update the value
                mActivity = (BeaconParameterListActivity) a;
                if (mActivity != null) {
                    mActivity.writeParameterValuetoEditTable(pv);
                }
            }
            return false;
        }
    }

    public void setValues(Parameter parameter) {
        mParameter = parameter;
        Log.d(TAG, String.format("setValues(%d) " + hashCode(), parameter.getIndex()));
        mSpecificParameter = parameter.mSpecificParameter;

        // A null specific parameter is cast without error and skips the block, so the fields keep
        // whatever they showed before.
        final IDDataParameter iddpw = (IDDataParameter) mSpecificParameter;
        if(mSpecificParameter != null) {
            // The display string comes from the view's mTextOutputFormat, so the view, not the
            // value, decides how it reads; the value object stored as the extra is the one the
            // listener later updates.
            mGuidView.setValue(iddpw.mGuidValue.getDisplayValue(mGuidView.mTextOutputFormat));
            mGuidView.putExtra("parametervalue",iddpw.mGuidValue);
            mMajorIdView.setValue(iddpw.mMajorIdValue.getDisplayValue(mMajorIdView.mTextOutputFormat));
            mMajorIdView.putExtra("parametervalue",iddpw.mMajorIdValue);
            mMinorIdView.setValue(iddpw.mMinorIdValue.getDisplayValue(mMinorIdView.mTextOutputFormat));
            mMinorIdView.putExtra("parametervalue",iddpw.mMinorIdValue);
            // todo: hand format?
        }
    }

}
