/*
 * Shows a read-only header of beacon details (address, name, serial number and firmware version)
 * plus a status line. Construction inflates the header layout, finds four LabeledTextView rows,
 * locks them against editing and seeds them from the fields, three of which come from XML
 * attributes. Each setter stores its string in a field and pushes it to the matching row, so
 * getters return the last value set rather than reading the views. The byte-array version setter
 * turns raw firmware bytes into text and routes it through the string setter.
 */
package com.galmerio.layoutlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BeaconParametersHeaderView extends LinearLayout {

    private static final String TAG = "BeaconPHView";

    private String mBeaconAddress;
    private String mBeaconName;
    private String mBeaconSerialNumber;
    private String mBeaconVersion;

    private LabeledTextView mBeaconAddressView;
    private LabeledTextView mBeaconNameView;
    private LabeledTextView mBeaconSerialNumberView;
    private LabeledTextView mBeaconVersionView;

    private TextView mLoaderStatusView;

    public BeaconParametersHeaderView(Context context) {
        super(context);
        init(null, 0);
    }

    public BeaconParametersHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BeaconParametersHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Called once from every constructor. The TypedArray is recycled straight after the three
     * strings are read, because nothing else is taken from it.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.BeaconParametersHeaderView, defStyle, 0);

        mBeaconAddress = a.getString(R.styleable.BeaconParametersHeaderView_beaconAddress);
        mBeaconName = a.getString(R.styleable.BeaconParametersHeaderView_beaconName);
        mBeaconSerialNumber = a.getString(R.styleable.BeaconParametersHeaderView_beaconSerialNumber);

        a.recycle();

        Context context = getContext();
        // Inflation attaches the header rows under this view, so the findViewById lookups below
        // must come after it; any lookup made earlier would return null and the setEditable calls
        // would throw.
        inflate(context, R.layout.beaconparameters_header, this);

        mBeaconAddressView  = (LabeledTextView) findViewById(R.id.beaconAddress);
        mBeaconNameView = (LabeledTextView) findViewById(R.id.beaconName);
        mBeaconSerialNumberView = (LabeledTextView) findViewById(R.id.beaconSerialNumber);
        mBeaconVersionView = (LabeledTextView)findViewById(R.id.beaconVersion);
        // The rows are display-only here: setEditable(false) clears each row's editable flag, so a
        // tap opens no input dialog, and it disables the value TextView.
        mBeaconAddressView.setEditable(false);
        mBeaconNameView.setEditable(false);
        mBeaconSerialNumberView.setEditable(false);
        mBeaconVersionView.setEditable(false);
        mBeaconSerialNumberView.setValue(mBeaconSerialNumber);
        mBeaconAddressView.setValue(mBeaconAddress);
        mBeaconNameView.setValue(mBeaconName);
        mBeaconVersionView.setValue(mBeaconVersion);

        mLoaderStatusView = (TextView)findViewById(R.id.loaderStatus);
        // The status line starts blank until setStatus is called.
        mLoaderStatusView.setText("");
    }

    private void invalidateTextPaintAndMeasurements() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    public String getBeaconAddress() {
        return mBeaconAddress;
    }

    public void setBeaconAddress(String beaconAddress) {
        mBeaconAddress = beaconAddress;
        // The null check covers a call made before init has looked up the row; once construction
        // finishes, the row is always present.
        if (mBeaconAddressView != null)
        {
            mBeaconAddressView.setValue(beaconAddress);
        }

    }

    public String getBeaconName() {
        return mBeaconName;
    }

    public void setBeaconName(String beaconName) {
        mBeaconName = beaconName;
        if (mBeaconNameView != null)  {
            mBeaconNameView.setValue(beaconName);
        }
    }

    public String getBeaconSerialNumber() {
        return mBeaconSerialNumber;
    }

    public void setBeaconSerialNumber(String beaconSerialNumber)  {
        mBeaconSerialNumber = beaconSerialNumber;
        if (mBeaconSerialNumberView !=null ) {
            mBeaconSerialNumberView.setValue(beaconSerialNumber);
        }

    }
    public String getBeaconVersion() {
        return mBeaconVersion;
    }

    public void setBeaconVersion(String beaconVersion)  {
        mBeaconVersion = beaconVersion;
        if (mBeaconVersionView !=null ) {
            mBeaconVersionView.setValue(beaconVersion);
        }

    }

    /**
     * No null guard is needed because init assigns the status view during construction, before any
     * caller can reach this method.
     */
    public void setStatus(String status)  {
        mLoaderStatusView.setText(status);
    }

    public void setBeaconVersion(byte[] mFirmwareVersion) {
        if (mFirmwareVersion != null &&  mFirmwareVersion.length >= 8 ) {
            String v = String.format("%02x.%02x.%02x.%02x %02x.%02x.%02x.%02x.",mFirmwareVersion[0],mFirmwareVersion[1],mFirmwareVersion[2],mFirmwareVersion[3],
                    mFirmwareVersion[4],mFirmwareVersion[5],mFirmwareVersion[6],mFirmwareVersion[7]);
            setBeaconVersion(v);
        }

    }
}
