package com.galmerio.emotaparameters;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.galmerio.embeaconlib.parameters.EMBeaconParameter;
import com.galmerio.embeaconlib.parameters.Parameter;
import com.galmerio.embeaconlib.parameters.ParameterValueTypes.ParameterValue;
import com.galmerio.layoutlibrary.LabeledSpinnerView;
import com.galmerio.layoutlibrary.LabeledTextView;

import java.util.HashMap;

/**
 * A fragment representing a specific input parameter
 */
class ParametersEMBeaconFragment extends BeaconParameterDetailFragment.ParametersSpecific {
    private static final String TAG = "ParametersEMBFrag";
    OnValueEditedListener mValueListener;
    OnSensor1ValueEditedListener mSensor1ValueListener;
    OnSensor2ValueEditedListener mSensor2ValueListener;
    /**
     * Filled by each addTypeViewX and addSpinnerViewX call below, keyed by the resource id passed
     * with it.
     */
    public HashMap<Integer,View> mapRid_View = new HashMap<Integer,View>();


    LabeledTextView mSensor1View;
    LabeledSpinnerView mSensor1SpinnerView;
    LabeledTextView mSensor2View;
    LabeledSpinnerView mSensor2SpinnerView;
    LabeledTextView mManufacturerIdView;
    LabeledTextView mModelIdView;
    LabeledTextView mNameView;
    View mLayout;


    ParametersEMBeaconFragment(BeaconParameterDetailFragment mfragment, final Parameter parameter, View parentView) {
        super(mfragment,parameter,parentView);

        Log.d(TAG, "ParametersEMBeaconFragment() " + hashCode());

        OnValueEditedListener mValueListener = new OnValueEditedListener();
        mSensor1ValueListener = new OnSensor1ValueEditedListener();
        mSensor2ValueListener = new OnSensor2ValueEditedListener();

        mSensor1View = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, parentView, R.id.EMOUKD_EM_SENS1);
        // One listener instance serves all five text fields; the edited field is told apart only
        // by the value each view holds under "parametervalue", which setValues puts there.
        mSensor1View.setOnEditorActionListener(mValueListener);

        mSensor1SpinnerView = BeaconParameterDetailFragment.addSpinnerViewX(mapRid_View, parentView,R.id.spinnerEMOUKD_EM_SENS1);
        // Each spinner has its own listener because each maps its selected position through a
        // different string array.
        mSensor1SpinnerView.setOnEditorActionListener(mSensor1ValueListener);

        mSensor2View = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, parentView, R.id.EMOUKD_EM_SENS2);
        mSensor2View.setOnEditorActionListener(mValueListener);

        mSensor2SpinnerView = BeaconParameterDetailFragment.addSpinnerViewX(mapRid_View, parentView, R.id.spinnerEMOUKD_EM_SENS2);
        mSensor2SpinnerView.setOnEditorActionListener(mSensor2ValueListener);

        mManufacturerIdView = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, parentView, R.id.EMOUKD_EM_MFGID);
        mManufacturerIdView.setOnEditorActionListener(mValueListener);

        mModelIdView = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, parentView, R.id.EMOUKD_EM_MODEL);
        mModelIdView.setOnEditorActionListener(mValueListener);

        mNameView = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, parentView, R.id.EMOUKD_EM_NAME);
        mNameView.setOnEditorActionListener(mValueListener);
    }// end emp constructor

    /**
     *
     * called when the text in a field has been edited
     */
    class OnValueEditedListener implements LabeledTextView.OnValueEditedListener {
        public boolean onValueEdited(LabeledTextView v, String value) {

            Log.d(TAG, String.format("onValueEdited %d %s -%s", mParameter.getIndex(), value,v.mTextInputFormat));

            Object o = v.getExtra("parametervalue");
            ParameterValue pv = (ParameterValue) o;
            // odds are this should be checked if has been edited prior to updating the bluetooth
            // and update the 'modified'(?) todo: need to clear modified on write, set modified on edit
            // including length editing, but don't update before edit check
            if (pv.validateFromDisplayValue(value, v.mTextInputFormat)) {
                pv.initFromDisplayValue(value, v.mTextInputFormat);
                final Activity a = mFragment.getActivity();
                // update the value
                mActivity = (BeaconParameterListActivity) a;
                if (mActivity != null) {
                    mActivity.writeParameterValuetoEditTable(pv);
                }
            }
            return false;
        }
        public boolean onValueEdited(LabeledTextView v, String value, String format) {

            Log.d(TAG, String.format("onValueEdited %d %s %s", mParameter.getIndex(), value,format));

            Object o = v.getExtra("parametervalue");
            ParameterValue pv = (ParameterValue) o;
            // odds are this should be checked if has been edited prior to updating the bluetooth
            // and update the 'modified'(?) todo: need to clear modified on write, set modified on edit
            // including length editing, but don't update before edit check
            if (pv.validateFromDisplayValue(value, format)) {
                pv.initFromDisplayValue(value, format );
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

    class OnSensor1ValueEditedListener implements LabeledSpinnerView.OnValueEditedListener {
        public boolean onValueEdited(LabeledSpinnerView v, String value) {

            Log.d(TAG, String.format("onSensor1ValueEdited %d %s", mParameter.getIndex(), value));

            Object o = v.getExtra("parametervalue");
            ParameterValue pv = (ParameterValue) o;

            // Values not marked editable are left alone whatever the spinner shows.
            if (pv.mEditable) {
                String currentValue = pv.getDisplayValue();

                // only do if value has changed
                if (!currentValue.equals(value)) {
                    // sensor1 and sensor2 have a spinner select driven by a selection resource
                    Integer selchoice = Integer.valueOf(value);

                    // The spinner value is a selected position, so Integer.valueOf above throws
                    // NumberFormatException on a non-numeric string.
                    final Activity a = mFragment.getActivity();
                    // update the value
                    mActivity = (BeaconParameterListActivity) a;

                    // todo:  this can be grabbed at the start of onValueEdited
                    CharSequence[] choices = v.getResources().getTextArray(R.array.sensor1_index_strings);
                    // The position indexes sensor1_index_strings; a position outside the array
                    // changes nothing.
                    if ((selchoice >= 0) && (selchoice < choices.length)) {
                        String selChoiceString = choices[selchoice].toString();
                        // indeed having the a resource of sensor ids would be more appropriate here
                        // todo:   should be based on a resource id number?
                        Integer.decode(selChoiceString).intValue();
                        // Integer.decode just above throws NumberFormatException on a choice
                        // string it cannot parse, so such a choice stops before the value is
                        // changed; the decoded number itself is not used.
                        pv.initFromDisplayValue(selChoiceString);
                        if (mActivity != null) {
                            mActivity.writeParameterValuetoEditTable(pv);
                        }
                    }
                }
            }
            // do nothing if not editable
            return false;
        }
    }

    class OnSensor2ValueEditedListener implements LabeledSpinnerView.OnValueEditedListener {
        public boolean onValueEdited(LabeledSpinnerView v, String value) {

            Log.d(TAG, String.format("onSensor2ValueEdited %d %s", mParameter.getIndex(), value));

            Object o = v.getExtra("parametervalue");
            ParameterValue pv = (ParameterValue) o;

            if (pv.mEditable) {
                String currentValue = pv.getDisplayValue();

                // only do if value has changed
                if (!currentValue.equals(value)) {

                    // The spinner value is a selected position; a non-numeric string throws
                    // NumberFormatException here.
                    Integer selchoice = Integer.valueOf(value);

                    final Activity a = mFragment.getActivity();
                    // update the value
                    mActivity = (BeaconParameterListActivity) a;

                    // todo:  this can be grabbed at the start of onValueEdited
                    CharSequence[] choices = v.getResources().getTextArray(R.array.sensor2_index_strings);
                    // Same as sensor1, but the position indexes sensor2_index_strings.
                    if ((selchoice >= 0) && (selchoice < choices.length)) {
                        String selChoiceString = choices[selchoice].toString();
                        // Throws NumberFormatException on a choice string it cannot parse, so such
                        // a choice stops before initFromDisplayValue; the result is not used.
                        Integer.decode(selChoiceString).intValue();
                        pv.initFromDisplayValue(selChoiceString);
                        if (mActivity != null) {
                            mActivity.writeParameterValuetoEditTable(pv);
                        }
                    }
                }
            }
            // do nothing if not editable
            return false;
        }
    }


    public void setValues(Parameter parameter) {
        Log.d(TAG, String.format("setValues(%d) " + hashCode(), parameter.getIndex()));

        mSpecificParameter = parameter.mSpecificParameter;
        // A NullParameter has no values to show, so factory data for the same type is shown
        // instead, and only in this case is mParameter replaced.
        if(mSpecificParameter instanceof Parameter.NullParameter) {
            mParameter = Parameter.getFactoryData(parameter.getType());
            mSpecificParameter = mParameter.mSpecificParameter;
        }
        // Casting null succeeds in Java, so the check below still guards the field reads.
        final EMBeaconParameter empw = (EMBeaconParameter) mSpecificParameter;
        if(mSpecificParameter != null) {
            // note:  setting the value needs to have taken into account the format
            // maybe mTextOutputFormat should be another member variable on the value to handle this?
            mSensor1View.setValue(empw.mSensor1Value.getDisplayValue(mSensor1View.mTextOutputFormat));
            mSensor1View.putExtra("parametervalue", empw.mSensor1Value);
            // The spinner is filled with the text view's output format, so both views of a sensor
            // show the same string.
            mSensor1SpinnerView.setValue(empw.mSensor1Value.getDisplayValue(mSensor1View.mTextOutputFormat));
            mSensor1SpinnerView.putExtra("parametervalue", empw.mSensor1Value);
            mSensor2View.setValue(empw.mSensor2Value.getDisplayValue(mSensor2View.mTextOutputFormat));
            mSensor2View.putExtra("parametervalue", empw.mSensor2Value);
            mSensor2SpinnerView.setValue(empw.mSensor2Value.getDisplayValue(mSensor2View.mTextOutputFormat));
            mSensor2SpinnerView.putExtra("parametervalue", empw.mSensor2Value);
            mManufacturerIdView.setValue(empw.mManufacturerIdValue.getDisplayValue(mManufacturerIdView.mTextOutputFormat)); // todo: format
            mManufacturerIdView.putExtra("parametervalue", empw.mManufacturerIdValue);
            mModelIdView.setValue(empw.mModelIdValue.getDisplayValue(mModelIdView.mTextOutputFormat)); // todo: format
            mModelIdView.putExtra("parametervalue", empw.mModelIdValue);
            // The name is shown in the default display format, not the view's output format.
            mNameView.setValue(empw.mNameValue.getDisplayValue());
            mNameView.putExtra("parametervalue", empw.mNameValue);
            // todo: hand format?
        }
    }

}
