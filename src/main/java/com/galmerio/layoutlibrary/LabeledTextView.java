/*
 * A label/value row that opens an input dialog suited to its value type when tapped, and hands the
 * typed text to a registered listener. Construction reads the label, value, formats, help text,
 * type, editable flag and max length from XML attributes, then inflates the row layout and wires
 * up taps and editor actions. Edits never change the shown value by themselves: onSetValue only
 * forwards the text and an input format to OnValueEditedListener, and the row changes only when
 * setValue is called. The class also answers the dialog helper's title, help and initial-value
 * queries and holds a map of extras supplied by callers.
 */
package com.galmerio.layoutlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmerio.inputdialog.InputAlertDialogs;

import java.util.HashMap;

public class LabeledTextView extends LinearLayout implements InputAlertDialogs.InputDialogInterface {
    private static final String TAG = "LabeledTextView";

    /**
     * Value type codes that the click listener compares against to choose a dialog; mValueType
     * defaults to TextTypeString when the valueType attribute is absent.
     */
    public static final Integer TextTypeString=1;
    public static final Integer TextTypeHEX=2;
    public static final Integer TextTypeGUID=3;
    public static final Integer TextTypeEDDYURL=4;
    public static final Integer TextTypeMAC=5;
    public static final Integer TextTypeNumeric=6;//without decimal format


    /**
     * The text to draw.
     */
    private String mLabel;
    /**
     * Holds the last value passed to setValue or read from XML. getValue reads the TextView
     * instead, so the two differ if the view's text is changed directly.
     */
    public String mValue;
    private String mHelpString;
    public int mTextAttributes; //text appearance style resource

    /**
     * The font metrics to use, in pixels.
     */
    private float mTextHeight;

    /**
     * The text width to use, in pixels.
     */
    private float mTextWidth;

    /**
     * Listener notified when the value is edited.
     */
    OnValueEditedListener mValueEditorListener=null;

    /**
     * The paint of the text to draw.
     */
    public TextPaint mTextPaint;
    /**
     * Read from the maxLength attribute, -1 when it is absent.
     */
    public int mMaxLength;

    /**
     * The views to update.
     */
    private TextView mLabelView;
    public TextView  mValueView;
    TextView tmpView;
    /**
     * whether the value can be edited
     */
    private boolean mEditable;

    private HashMap<String,Object> mExtras;

    /**
     * constructor parms
     */
    AttributeSet mAttrs;
    int mDefStyle;

    /**
     * format number if applicable
     */
    public String mTextInputFormat;
    public String mTextOutputFormat;

    private Handler mHandler;
    /**
     * Created in a field initializer, which runs before the constructor body, so the listener
     * already exists when init registers it.
     */
    LVOnClickListener mOnClickedListener= new LVOnClickListener(this);
    public Integer mValueType;

    public LabeledTextView(Context context) {
        super(context);
        init(context,null, 0);
    }

    public LabeledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs, 0);
    }

    public LabeledTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context,attrs, defStyle);
    }

    /**
     * Of the two callbacks, onSetValue calls only the three-argument form, and no caller in this
     * class reads the boolean result.
     */
    public interface OnValueEditedListener
    {
        /**
         * Called when the text has been edited
         * @param view view
         * @param newvalue new value string
         */
        boolean onValueEdited(LabeledTextView view, String newvalue);
        boolean onValueEdited(LabeledTextView view, String newvalue,String format);

    }


    /**
     * init registers the internal dialog listener through this method. Because a view holds a
     * single click listener, a caller that sets its own replaces it, and taps then stop opening
     * the value-type dialogs.
     */
    public void setOnClickListener(OnClickListener l)
    {
        super.setOnClickListener(l);
    }

    /**
     * Sets the long click listener
     * @param l listener
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
    }

    @Override
    public void invalidate(Rect dirty) {
        super.invalidate(dirty);
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        super.invalidate(l, t, r, b);
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthmode;
        int heightmode;
        int widthsize;
        int heightsize;
        widthmode =  View.MeasureSpec.getMode(widthMeasureSpec);
        heightmode =  View.MeasureSpec.getMode(heightMeasureSpec);
        widthsize = View.MeasureSpec.getSize(widthMeasureSpec);
        heightsize = View.MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Shared by all three constructors. attrs and defStyle are kept in fields so that logFormats
     * can re-read the format attributes later.
     */
    private void init(Context context, AttributeSet attrs, int defStyle)   {
        mAttrs = attrs;
        mDefStyle = defStyle;
        mEditable = true;
        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.LabeledTextView, defStyle, 0);

        mLabel = a.getString(
                R.styleable.LabeledTextView_Label);
        mValue = a.getString(
                R.styleable.LabeledTextView_Value);
        // Falls back to the platform's default text appearance when textAttributes is absent.
        mTextAttributes = a.getResourceId(R.styleable.LabeledTextView_textAttributes,
                android.R.style.TextAppearance_DeviceDefault);
        mTextOutputFormat = a.getString(R.styleable.LabeledTextView_textOutputFormat);
        mTextInputFormat = a.getString(R.styleable.LabeledTextView_textInputFormat);
        mHelpString = a.getString(R.styleable.LabeledTextView_helpString);
        mValueType = a.getInt(R.styleable.LabeledTextView_valueType, TextTypeString);
        mEditable = a.getBoolean(R.styleable.LabeledTextView_editable,true);
        mMaxLength = a.getInt(R.styleable.LabeledTextView_maxLength, -1);
        a.recycle();

        // Inflate from layout

        View v = inflate(context, R.layout.labeled_text_view, this);

        ViewParent parent = getParent();
        ViewGroup vg = (ViewGroup) v.getParent();
        mHandler = new Handler();

        mValueView = (TextView)findViewById(R.id.LTVValue);
        mLabelView = (TextView)findViewById(R.id.Label);
        // The same appearance goes on both views, so the label's default color is the one setValue
        // and setEditable later copy onto the value.
        mValueView.setTextAppearance(getContext(),mTextAttributes);
        mLabelView.setTextAppearance(getContext(),mTextAttributes);
        mLabelView.setInputType(InputType.TYPE_NULL);
        mValueView.setInputType(InputType.TYPE_NULL);
        mValueView.setText(mValue);
        mLabelView.setText(mLabel);
        setOnClickListener(mOnClickedListener);
        // An editor action on the value view, such as the keyboard's done key, sends the current
        // text through onSetValue with the XML input format. Returning true marks the action as
        // handled.
        mValueView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onSetValue (v.getText().toString() );
                return true;
            }
        });

        mExtras = new HashMap<>();
        Log.d(TAG,"init "+ toString());
    }


    public void setFormat(String fmt)
    {
        mTextInputFormat=fmt;
    }

    /**
     * Extras are a free-form per-view key/value store; putting an existing key replaces its value,
     * and getExtra returns null for a key that was never put.
     */
    public void putExtra(String key, Object value)
    {
        mExtras.put(key,value);
    }

    public int getValueType()
    {
        // Unboxes mValueType, which init always sets through getInt and so is never null.
        return mValueType;
    }


    public void setValueType(int texttype)
    {
        mValueType=texttype;
    }

    public Object getExtra(String key)
    {
        return mExtras.get(key);
    }


    public void setOnEditorActionListener(OnValueEditedListener l)
    {
        mValueEditorListener = l;
    }

    /**
     * Called by the default editor
     * @param text the new string
     */

    public void onSetValue(String text) {
        // Does nothing when no listener is set. Otherwise it passes the text with
        // mTextInputFormat, which is null if neither the attribute nor setFormat has supplied one.
        if (mValueEditorListener != null) {
            Log.d(TAG,String.format("onSetValue %s %s",mLabel,text));
            mValueEditorListener.onValueEdited(this,text,mTextInputFormat);
        }
    }

    /**
     * Called by the default editor
     *
     * @param text   the new string
     * @param format the new format
     */
    @Override
    public void onSetValue(String text, String format) {
        if (mValueEditorListener != null) {
            Log.d(TAG,String.format("onSetValue %s %s%s",mLabel,format,text));
            String out = format;
            // A format from the dialog wins unless it is null or empty. For example, format ""
            // with mTextInputFormat "%d" sends "%d", while format "%x" is sent as it is.
            if (out == null || out.length() == 0) {
                out = mTextInputFormat;
            }
            mValueEditorListener.onValueEdited(this, text, out);
        }

    }

    private void logFormats()
    {
        String TextOutputFormat,TextInputFormat;
        // Re-reads the format attributes from the saved attrs and style, so the log shows the XML
        // values even after setFormat has changed mTextInputFormat.
        final TypedArray a = getContext().obtainStyledAttributes(
                mAttrs, R.styleable.LabeledTextView, mDefStyle, 0);

        TextOutputFormat = a.getString(R.styleable.LabeledTextView_textOutputFormat);
        TextInputFormat = a.getString(R.styleable.LabeledTextView_textInputFormat);
        Log.d(TAG,String.format("logFormats %s %s",TextOutputFormat,TextInputFormat));

        a.recycle();

    }
    private void invalidateTextPaintAndMeasurements() {

    }
    /**
     * An inner, non-static class, so mEditable, mLabel and getValueType refer to the enclosing
     * view, the same view that labeledTextView holds.
     */
    class LVOnClickListener implements OnClickListener {

        LabeledTextView labeledTextView;
        public LVOnClickListener(LabeledTextView inLabeledTextView) {
            labeledTextView = inLabeledTextView;
        }
        public void onClick(View v) {
            // Taps on a row that is not editable are ignored. HEX, GUID and MAC share the hex
            // dialog, Numeric gets the decimal dialog, and every other type, including String and
            // EDDYURL, gets the string dialog, which takes no label. The cast requires the view's
            // context to be an AppCompatActivity, otherwise a ClassCastException is thrown.
            if (mEditable) {
                // getValueType returns an int, so each Integer constant is unboxed and the
                // comparison is by value, not by reference.
                if(getValueType()==TextTypeHEX || getValueType()==TextTypeGUID || getValueType()==TextTypeMAC) {
                    InputAlertDialogs.hexNumberEditText((AppCompatActivity) labeledTextView.getContext(), labeledTextView,mLabel);
                }
                else if(getValueType()==TextTypeNumeric) {
                    InputAlertDialogs.decimalEditText((AppCompatActivity) labeledTextView.getContext(), labeledTextView,mLabel);
                }
                else {
                    InputAlertDialogs.stringEditText((AppCompatActivity) labeledTextView.getContext(), labeledTextView);
                }
            }
        }
    }
    /**
     * Sets the current value text.
     */
    public void setValue(String Value) {
        // Stores and shows the value, then resets the value's color to the label's default color,
        // which overrides any color set on mValueView elsewhere.
        mValue = Value;
        mValueView.setText(mValue);
        mValueView.setTextColor(mLabelView.getTextColors().getDefaultColor());
        Log.d(TAG,"setValue "+ toString());
    }

    /**
     * Returns the value string
     * @return the text shown in the value view
     */
    public String getValue() {
        // Reads the TextView's current text, not mValue.
        return (mValueView.getText().toString());
    }


    /**
     * Enables or disables editing of the value
     * @param b true to enable editing
     */
    public void setEditable(boolean b) {
        // After the enabled state changes, the appearance is re-applied and the label color is
        // copied over, so the value's color matches the label whether the view is enabled or not.
        mEditable = b;
        mValueView.setEnabled(b);
        mValueView.setTextAppearance(getContext(),mTextAttributes);
        mValueView.setTextColor(mLabelView.getTextColors().getDefaultColor());
    }

    public String toString()
    {
        // Builds a debug string; for example, a row labelled Name with no formats and the value
        // Beacon1 gives "\"Name\" (null,null) Beacon1:". The debug logs in init and setValue use
        // it.
        StringBuilder sb = new StringBuilder(40);
        sb.append(String.format("\"%s\" (%s,%s) %s:", mLabelView.getText().toString(),mTextInputFormat,mTextOutputFormat,mValueView.getText().toString()));
        return sb.toString();
    }

    @Override
    public String getHelp() {
        // getHelp, getInitialValue and getTitle answer the InputDialogInterface queries. The
        // initial value is the text currently shown, so a dialog starts from what the user sees.
        return mHelpString;
    }

    @Override
    public String getInitialValue() {
        return mValueView.getText().toString();
    }

    @Override
    public String getTitle()
    {
        return mLabel;
    }

    public void setHelp(String mHelpString) {
        this.mHelpString = mHelpString;
    }
}
