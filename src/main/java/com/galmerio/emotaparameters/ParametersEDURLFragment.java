package com.galmerio.emotaparameters;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.galmerio.embeaconlib.parameters.EDURLParameter;
import com.galmerio.embeaconlib.parameters.Parameter;
import com.galmerio.embeaconlib.parameters.ParameterValueTypes.ParameterValue;
import com.galmerio.layoutlibrary.LabeledTextView;

import java.util.HashMap;

/**
 * A fragment representing a specific input parameter
 */
class ParametersEDURLFragment extends BeaconParameterDetailFragment.ParametersSpecific {
    private static final String TAG = "ParametersURLFrag";
    OnValueEditedListener mValueListener;
    /**
     * Filled by each addTypeViewX call below, keyed by the resource id passed with it.
     */
    public HashMap<Integer,View> mapRid_View = new HashMap<Integer,View>();

    LabeledTextView mURLView;
    View mLayout;


    ParametersEDURLFragment(BeaconParameterDetailFragment mfragment, final Parameter parameter, View parentView) {
        super(mfragment,parameter,parentView);

        Log.d(TAG, "ParametersEDURLFragment() " + hashCode());

        OnValueEditedListener mValueListener = new OnValueEditedListener();

        // The listener is attached here, but the view gets its "parametervalue" extra only in
        // setValues, so setValues must run before an edit arrives.
        mURLView = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, parentView, R.id.EMOUKD_EURL_URL);
        mURLView.setOnEditorActionListener(mValueListener);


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
            // The extra holds mURLValue, so its owning parameter leads back to the whole
            // EDURLParameter being edited.
            EDURLParameter edpw = (EDURLParameter) pv.mParameter.mSpecificParameter;

            // The format argument is not used here; setFromString parses the whole string.
            setValues(edpw,value,null);

            final Activity a = mFragment.getActivity();
            // update the value
            mActivity = (BeaconParameterListActivity) a;
            if (mActivity != null) {
                // this will cascade setting length etc also
                for (ParameterValue apv :edpw.getValues()) {
                    mActivity.writeParameterValuetoEditTable(apv);
                }
            }
            return false;
        }
        public boolean onValueEdited(LabeledTextView v, String value, String format) {
            Log.d(TAG, String.format("onValueEdited %d %s %s", mParameter.getIndex(), value,format));

            Object o = v.getExtra("parametervalue");
            ParameterValue pv = (ParameterValue) o;
            EDURLParameter edpw = (EDURLParameter) pv.mParameter.mSpecificParameter;

            setValues(edpw,value,format);

            final Activity a = mFragment.getActivity();
            // update the value
            mActivity = (BeaconParameterListActivity) a;
            if (mActivity != null) {
                // this will cascade setting length etc also
                for (ParameterValue apv :edpw.getValues()) {
                    mActivity.writeParameterValuetoEditTable(apv);
                }
            }
            return false;
        }
    }

    public void setValues(EDURLParameter edpw, String value, String format) {

        // todo:  leaving out setting the length will mean the
        // length may be too long.  if the user goes back to the parameter list
        // then it should be reparsed?
        // todo:  mark as modified?
        edpw.setFromString(value);

    }

    public void setValues(Parameter parameter) {
        mParameter = parameter;
        Log.d(TAG, String.format("setValues(%d) " + hashCode(), parameter.getIndex()));
        mSpecificParameter = parameter.mSpecificParameter;

        // Casting null succeeds in Java, so the check below still guards the field reads.
        final EDURLParameter edpw = (EDURLParameter) mSpecificParameter;
        if (mSpecificParameter != null) {

            // Length and encoding are narrowed to bytes and, with the raw URL bytes, turned back
            // into the text the user sees.
            Byte length = ((Number) edpw.mURLLengthValue.getByteValue()).byteValue();
            Byte encoding = ((Number) edpw.mURLEncodingValue.getByteValue()).byteValue();
            byte [] url = edpw.mURLValue.getByteArrayValue();
            String displaystring = EDURLParameter.parseURL(encoding, length,url);

            // todo: format by the selected record type?
            mURLView.setValue(displaystring);
            // Stored for the edit listener, which follows it back to this parameter.
            mURLView.putExtra("parametervalue", edpw.mURLValue);
        }
    }

}
