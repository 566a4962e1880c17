/*
 * Appends each given text to one file in the app's files directory, opening and closing the file
 * on every call so nothing stays open between writes.
 */
package com.galmerio.embeaconlib.database;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends the lines of the advertisement log to a CSV file in the app's files folder.
 */
public class CSVLogger {
    private static final String TAG = "CSVLogger";
    public static final String FILENAME = "embeaconlog.csv";

    /**
     * Synchronized, as every advertisement logs from its own thread. The line brings its own
     * line end.
     */
    public static synchronized void writeLog(Context context, String line) {
        File file = new File(context.getFilesDir(), FILENAME);
        // The true flag opens the file for appending and creates it when it is missing; an
        // IOException is logged and that line is lost, with no retry.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line);
        } catch (IOException e) {
            Log.e(TAG, "writeLog " + e);
        }
    }
}
