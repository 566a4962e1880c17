/*
 * Wraps the CheckBox and label TextView that the inflated layout provides. A click listener
 * reports the box's new state to one listener. Changes made in code stay silent. A string map lets
 * callers attach their own data to each view.
 */
package com.galmerio.layoutlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * A check box with a label, its children LTVCheckbox and Label given by the layout. Only a toggle
 * by the user reaches OnValueEditedListener.
 */
public class LabeledCheckBox extends LinearLayout {

    public interface OnValueEditedListener {
        boolean onValueEdited(LabeledCheckBox view, boolean value);
    }

    private CheckBox mCheckBox;
    private TextView mLabelView;
    private OnValueEditedListener mValueEditorListener;
    /**
     * Holds free-form values keyed by the caller. getExtra returns null for a key never put.
     */
    private final HashMap<String, Object> mExtras = new HashMap<>();

    public LabeledCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both children are looked up only in onFinishInflate. setLabel, setChecked and setValue
        // therefore need the view to be fully inflated.
        mCheckBox = (CheckBox) findViewById(R.id.LTVCheckbox);
        mLabelView = (TextView) findViewById(R.id.Label);
        // A click listener is used rather than a checked-change listener, so setChecked and
        // setValue never reach the listener. The listener's boolean result is ignored.
        mCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mValueEditorListener != null) {
                    mValueEditorListener.onValueEdited(LabeledCheckBox.this, mCheckBox.isChecked());
                }
            }
        });
    }

    public void setLabel(String label) {
        mLabelView.setText(label);
    }

    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    /**
     * "1" checks the box, anything else clears it.
     */
    public void setValue(String value) {
        // The match is exact: "true", " 1" or null all clear the box.
        setChecked("1".equals(value));
    }

    public void putExtra(String key, Object value) {
        mExtras.put(key, value);
    }

    public Object getExtra(String key) {
        return mExtras.get(key);
    }

    /**
     * Replaces any earlier listener; null stops the reports.
     */
    public void setOnEditorActionListener(OnValueEditedListener l) {
        mValueEditorListener = l;
    }
}
