/*
 * Builds its label and spinner in code from two styled attributes. The label takes one share of
 * the width and the spinner two. The last known text is kept in mValue. A selection callback
 * reports to the listener only when the selected text differs from mValue. setValue writes mValue
 * before selecting, so the callback it triggers is recognised and dropped.
 */
package com.galmerio.layoutlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;

/**
 * A label and a spinner over the array resource of android:entries. setValue selects the entry of
 * that text; an entry the user chooses reaches OnValueEditedListener as its text.
 */
public class LabeledSpinnerView extends LinearLayout {

    public interface OnValueEditedListener {
        boolean onValueEdited(LabeledSpinnerView view, String value);
    }

    private final Spinner mSpinner;
    private CharSequence[] mEntries;
    private String mValue;
    private OnValueEditedListener mValueEditorListener;
    private final HashMap<String, Object> mExtras = new HashMap<>();

    public LabeledSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabeledSpinnerView);
        String label = a.getString(R.styleable.LabeledSpinnerView_Label);
        mEntries = a.getTextArray(R.styleable.LabeledSpinnerView_android_entries);
        a.recycle();
        // Without android:entries the spinner gets an empty adapter and setValue can never match.
        if (mEntries == null) {
            mEntries = new CharSequence[0];
        }

        TextView labelView = new TextView(context);
        labelView.setText(label);
        // Width 0 with weights 1 and 2 splits the row one third to the label and two thirds to the
        // spinner.
        addView(labelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mSpinner = new Spinner(context);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, mEntries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        addView(mSpinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the adapter built on mEntries, so it always indexes
                // inside the array. If the spinner reports a selection before any setValue, mValue
                // is still null. The entry shown is then passed on as a user edit.
                String text = mEntries[position].toString();
                // The selection setValue made is no edit.
                if (!text.equals(mValue)) {
                    mValue = text;
                    if (mValueEditorListener != null) {
                        mValueEditorListener.onValueEdited(LabeledSpinnerView.this, text);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Selects the entry with this text; a text of no entry changes nothing.
     */
    public void setValue(String value) {
        // indexOf compares value.equals(entry), so the text must match an entry exactly, case
        // included. A null value matches nothing. For example, with entries Off and On,
        // setValue("On") sets mValue to "On" and selects position 1. The callback then sees "On"
        // equal to mValue and stays silent, while a later user choice of Off reports "Off".
        int position = Arrays.asList(mEntries).indexOf(value);
        if (position >= 0) {
            mValue = value;
            mSpinner.setSelection(position);
        }
    }

    public void putExtra(String key, Object value) {
        mExtras.put(key, value);
    }

    public Object getExtra(String key) {
        return mExtras.get(key);
    }

    public void setOnEditorActionListener(OnValueEditedListener l) {
        mValueEditorListener = l;
    }
}
