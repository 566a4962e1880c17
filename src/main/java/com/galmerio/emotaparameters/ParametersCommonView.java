/*
 * Shows and edits the common settings of a beacon parameter: advertising type, interval, transmit
 * power, address and an active flag. The constructor looks up five labeled widgets in the layout
 * and gives each a listener for its kind of value. setValues then binds the widgets to a
 * Parameter's common values, storing each value object on its widget as the "parametervalue"
 * extra. Edits flow from a widget through its listener to that value object and on to
 * BeaconParameterListActivity. The activity writes the changed value or, for the active flag,
 * updates the entry state. Changing the type replaces the parameter's specific and common parts
 * with factory defaults for the new type.
 */
package com.galmerio.emotaparameters;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.galmerio.embeaconlib.parameters.CommonParameterValues;
import com.galmerio.embeaconlib.parameters.IParameterValues;
import com.galmerio.embeaconlib.parameters.Parameter;
import com.galmerio.embeaconlib.parameters.ParameterValueTypes;
import com.galmerio.layoutlibrary.LabeledCheckBox;
import com.galmerio.layoutlibrary.LabeledSpinnerView;
import com.galmerio.layoutlibrary.LabeledTextView;

import java.util.HashMap;

class ParametersCommonView {

    private static final String TAG = "PCommonView";

    /**
     * Maps each resource id to its view; the addXxxViewX helpers fill it while the constructor
     * looks up the widgets.
     */
    public HashMap<Integer, View> mapRid_View = new HashMap<>();

    Parameter mParameter;
    View mLayout;
    OnValueEditedListener mValueListener;
    OnTypeValueEditedListener mTypeValueListener;
    OnActiveValueEditedListener mActiveValueListener;
    OnPowerValueEditedListener mPowerValueListener;
    /**
     * Cached host activity. It is set in the constructor and refreshed by the type, text and power
     * listeners on each edit, while the active-flag listener uses whatever is cached.
     */
    BeaconParameterListActivity mActivity;

    LabeledSpinnerView mAdvertisingTypeSpinnerView;
    LabeledTextView mAdvertisingIntervalView;
    LabeledSpinnerView mAdvertisingPowerSpinnerView;
    LabeledTextView mAdvertisingAddressView;
    LabeledCheckBox mAdvertisingActiveCheckBox;

    private final BeaconParameterDetailFragment mFragment;

    ParametersCommonView(BeaconParameterDetailFragment f, View layout) {
        Log.d(TAG, "ParametersCommonView() " + hashCode());
        mFragment = f;
        mLayout = layout;

        // Holds null if the fragment is not yet attached to an activity when this view is built.
        mActivity = (BeaconParameterListActivity) mFragment.getActivity();

        // Interval and address share one text listener; type, power and the active flag each get
        // their own because they need different handling.
        mValueListener = new OnValueEditedListener();
        mTypeValueListener = new OnTypeValueEditedListener();
        mActiveValueListener = new OnActiveValueEditedListener();
        mPowerValueListener = new OnPowerValueEditedListener();

        mAdvertisingTypeSpinnerView = BeaconParameterDetailFragment.addSpinnerViewX(mapRid_View, layout, R.id.spinnerAdvertisementType);
        mAdvertisingTypeSpinnerView.setOnEditorActionListener(mTypeValueListener);
        mAdvertisingIntervalView = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, layout, R.id.AdvertisementInterval);
        mAdvertisingIntervalView.setOnEditorActionListener(mValueListener);
        mAdvertisingPowerSpinnerView = BeaconParameterDetailFragment.addSpinnerViewX(mapRid_View, layout, R.id.spinnerAdvertisementPower);
        mAdvertisingPowerSpinnerView.setOnEditorActionListener(mPowerValueListener);
        mAdvertisingAddressView = BeaconParameterDetailFragment.addTypeViewX(mapRid_View, layout, R.id.AdvertisementAddress);
        mAdvertisingAddressView.setOnEditorActionListener(mValueListener);
        mAdvertisingActiveCheckBox = BeaconParameterDetailFragment.addCheckBoxX(mapRid_View, layout, R.id.checkActive);
        mAdvertisingActiveCheckBox.setOnEditorActionListener(mActiveValueListener);
    }

    public void setValues(Parameter p) {
        Log.d(TAG, String.format("setValues(%d) %d %d", p.getIndex(), p.hashCode(), hashCode()));
        mParameter = p;
        CommonParameterValues common = p.getCommon();

        // Interval, address, type and power are displayed in the value's default format, since no
        // output format is passed here.
        mAdvertisingIntervalView.setValue(common.mIntervalValue.getDisplayValue());
        mAdvertisingIntervalView.putExtra("parametervalue", p.mCommon.mIntervalValue);

        mAdvertisingAddressView.setValue(common.mAddressValue.getDisplayValue());
        mAdvertisingAddressView.putExtra("parametervalue", p.mCommon.mAddressValue);

        mAdvertisingPowerSpinnerView.putExtra("parametervalue", p.mCommon.mPowerValue);
        mAdvertisingActiveCheckBox.putExtra("parametervalue", p.mCommon.mActiveValue);

        mAdvertisingTypeSpinnerView.putExtra("parametervalue", p.mCommon.mParameterTypeValue);
        mAdvertisingTypeSpinnerView.setValue(common.mParameterTypeValue.getDisplayValue());

        mAdvertisingPowerSpinnerView.setValue(common.mPowerValue.getDisplayValue());
        mAdvertisingActiveCheckBox.setValue(common.mActiveValue.getDisplayValue());

        // The parameter at index 0 gets no type choice and no address field; both widgets are
        // removed from the layout with GONE.
        if (mParameter.getIndex() == 0) {
            mAdvertisingTypeSpinnerView.setVisibility(View.GONE);
            mAdvertisingAddressView.setVisibility(View.GONE);
        }
    }

    /**
     * Handles a new selection in the type spinner. newValue is a position in the
     * parameter_index_strings array, and the entry found there is the type as text.
     */
    class OnTypeValueEditedListener implements LabeledSpinnerView.OnValueEditedListener {
        @Override
        public boolean onValueEdited(LabeledSpinnerView ltv, String newValue) {
            Log.d(TAG, String.format("onTypeValueEdited %d %s", mParameter.getIndex(), newValue));

            Object e = ltv.getExtra("parametervalue");
            ParameterValueTypes.ParameterValue pv = (ParameterValueTypes.ParameterValue) e;

            // A value marked not editable ignores the selection.
            if (!pv.mEditable) {
                return false;
            }

            String currentValue = pv.getDisplayValue();

            if (!currentValue.equals(newValue)) {
                // Integer.valueOf throws NumberFormatException if the spinner hands over
                // non-numeric text. A position outside the array is ignored.
                Integer index = Integer.valueOf(newValue);
                CharSequence[] strings = mActivity.getResources().getTextArray(R.array.parameter_index_strings);

                if (index >= 0 && index < strings.length) {
                    String newtext = strings[index].toString();
                    // Integer.decode accepts decimal, 0x hexadecimal and leading-zero octal, so an
                    // entry "0x10" yields type 16. The type value itself is set from the text, not
                    // from the decoded number.
                    int newtype = Integer.decode(newtext);
                    pv.initFromDisplayValue(newtext);

                    // Both the specific and the common parts come from the factory parameter, so
                    // interval, power, address and the rest become that type's defaults, not just
                    // the type.
                    Parameter p = Parameter.getFactoryData(newtype);

                    mParameter.mSpecificParameter = p.mSpecificParameter;
                    IParameterValues ipv = mParameter.mSpecificParameter;

                    mParameter.mCommon = p.mCommon;

                    mParameter.setType(newtype);

                    Activity a = mFragment.getActivity();
                    mActivity = (BeaconParameterListActivity) a;
                    if (mActivity != null) {
                        // The whole parameter is written together with its new specific part,
                        // rather than a single value.
                        mActivity.writeParameterValuetoEditTable(mParameter, ipv);
                    }
                }
            }

            return false;

        }
    }

    /**
     * Both callbacks share one flow and differ only in whether the input format comes from the
     * view or from the argument. Non-editable values and text that fails validation are dropped
     * without writing anything.
     */
    class OnValueEditedListener implements LabeledTextView.OnValueEditedListener {
        @Override
        public boolean onValueEdited(LabeledTextView ltv, String newValue) {

            Object e = ltv.getExtra("parametervalue");
            ParameterValueTypes.ParameterValue pv = (ParameterValueTypes.ParameterValue) e;

            Log.d(TAG, String.format("onTextValueEdited %d %s %d", mParameter.getIndex(), newValue, pv.getParameterIndex()));

            if (!pv.mEditable) {
                return false;
            }
            if (pv.validateFromDisplayValue(newValue, ltv.mTextInputFormat)) {
                pv.initFromDisplayValue(newValue, ltv.mTextInputFormat);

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

            Object e = ltv.getExtra("parametervalue");
            ParameterValueTypes.ParameterValue pv = (ParameterValueTypes.ParameterValue) e;

            Log.d(TAG, String.format("onTextValueEdited %d %s %d", mParameter.getIndex(), newValue, pv.getParameterIndex()));


            if (!pv.mEditable) {
                return false;
            }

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

    class OnActiveValueEditedListener implements LabeledCheckBox.OnValueEditedListener {
        @Override
        public boolean onValueEdited(LabeledCheckBox ltv, boolean newValue) {
            Log.d(TAG, String.format("onActiveValueEdited %d %s", mParameter.getIndex(), newValue));

            Object e = ltv.getExtra("parametervalue");
            ParameterValueTypes.ParameterValue pv = (ParameterValueTypes.ParameterValue) e;

            // The flag is compared with the display text as "1" or "0", and only a real change
            // reaches the activity, which receives the entry index and the new state. This
            // listener does not update the value object itself.
            String currentValue = pv.getDisplayValue();
            String nv = newValue ? "1" : "0";

            if (!currentValue.equals(nv)) {
                int index = mParameter.getIndex();
                mActivity.setEntryActive(index, newValue);
            }

            return false;
        }
    }

    /**
     * Power edits skip the editable check and validation. Any text that differs from the current
     * display text is applied in the value's default format and written.
     */
    class OnPowerValueEditedListener implements LabeledSpinnerView.OnValueEditedListener {
        @Override
        public boolean onValueEdited(LabeledSpinnerView ltv, String newValue) {
            Log.d(TAG, String.format("onPowerValueEdited %d %s", mParameter.getIndex(), newValue));

            Object e = ltv.getExtra("parametervalue");
            ParameterValueTypes.ParameterValue pv = (ParameterValueTypes.ParameterValue) e;

            String currentValue = pv.getDisplayValue();

            if (!currentValue.equals(newValue)) {
                pv.initFromDisplayValue(newValue);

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
