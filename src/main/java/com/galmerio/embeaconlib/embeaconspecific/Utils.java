/*
 * Holds the library's static application context and two helpers: a check for all-zero bytes and a
 * drawable lookup by name.
 */
package com.galmerio.embeaconlib.embeaconspecific;

import android.content.Context;

/**
 * Shared helpers of the beacon library. context is the application context the library reads its
 * resources from; EMDatabase.setupDB sets it when it is still null.
 */
public class Utils {
    public static Context context;

    /**
     * True for null, for an empty array and for an array of zero bytes only.
     */
    public static boolean isZero(byte[] data) {
        // E.g. {0, 0} gives true, while {0, 1} gives false at the second byte.
        if (data != null) {
            for (byte b : data) {
                if (b != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The drawable of the app with this name, 0 when there is none.
     */
    public static int getIconResource(String name) {
        // context must already be set, normally by EMDatabase.setupDB, or this throws
        // NullPointerException.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
