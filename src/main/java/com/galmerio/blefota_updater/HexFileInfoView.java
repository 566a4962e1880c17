/*
 * A TextView whose text setFileName builds from a path. The name goes on the first line, then one
 * line per segment of the parsed Intel HEX file with begin and end as eight hex digits, such as
 * 00001000 - 00001FFF.
 */
package com.galmerio.blefota_updater;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galmerio.embeaconlib.IntelHex;

import java.io.File;

/**
 * Shows a hex file's name and, for an Intel HEX file that exists, the address ranges its data
 * covers.
 */
public class HexFileInfoView extends TextView {

    public HexFileInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFileName(String fileName) {
        StringBuilder text = new StringBuilder(fileName == null ? "" : fileName);
        // A null name shows empty text. A path that is missing or is a directory shows the name
        // without parsing.
        if (fileName != null && new File(fileName).isFile()) {
            try {
                IntelHex hex = new IntelHex(fileName);
                // Only a RuntimeException is caught, and segment lines appended before one is
                // thrown stay in the text.
                for (IntelHex.Segment segment : hex.getSegments()) {
                    text.append(String.format("\n%08X - %08X", segment.mBegin, segment.mEnd));
                }
                hex.close();
            } catch (RuntimeException notHex) {
                // a file that is no Intel HEX shows its name alone
            }
        }
        setText(text);
    }
}
