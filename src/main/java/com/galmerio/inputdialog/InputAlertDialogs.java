/*
 * Builds and shows an AlertDialog around one EditText. The help text is the message and the
 * initial value is the field's starting text. The three public builders differ only in title
 * source, keyboard input type and the format string passed back. Nothing is checked before the
 * callback, so the caller receives any text on OK, including an empty one. Cancel simply dismisses
 * the dialog.
 */
package com.galmerio.inputdialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.widget.EditText;

/**
 * Dialogs that ask for one value: a title, a help text and an edit field holding the initial
 * value. OK hands the text to the caller with the format its kind is read with.
 */
public class InputAlertDialogs {

    /**
     * Prefix the hex dialog hands on; ShortParameterValue and ByteParameterValue decode with it.
     */
    public static final String HEX_FORMAT = "0x";

    /**
     * show reads getInitialValue and getHelp once, when the dialog is built. getTitle is read only
     * by stringEditText, since the other builders take a label instead.
     */
    public interface InputDialogInterface {
        String getHelp();

        String getInitialValue();

        String getTitle();

        /**
         * @param value  the text entered
         * @param format the format to read it with, null for none
         */
        void onSetValue(String value, String format);
    }

    public static AlertDialog stringEditText(AppCompatActivity activity, InputDialogInterface ii) {
        return show(activity, ii, ii.getTitle(), InputType.TYPE_CLASS_TEXT, null);
    }

    /**
     * Requests capital letters from the keyboard but does not limit the characters typed. The
     * caller is told to read the text with the HEX_FORMAT prefix.
     */
    public static AlertDialog hexNumberEditText(AppCompatActivity activity, InputDialogInterface ii, String label) {
        return show(activity, ii, label, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, HEX_FORMAT);
    }

    public static AlertDialog decimalEditText(AppCompatActivity activity, InputDialogInterface ii, String label) {
        // Requests a signed number keyboard. The format passed back is null, as for plain text.
        return show(activity, ii, label, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, null);
    }

    private static AlertDialog show(AppCompatActivity activity, final InputDialogInterface ii, String title,
                                    int inputType, final String format) {
        final EditText edit = new EditText(activity);
        edit.setInputType(inputType);
        edit.setText(ii.getInitialValue());
        // The dialog is shown before it is returned, so callers get a dialog that is already on
        // screen.
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(ii.getHelp())
                .setView(edit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read when OK is pressed, so it reflects whatever the user
                        // edited, not the initial value.
                        ii.onSetValue(edit.getText().toString(), format);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
