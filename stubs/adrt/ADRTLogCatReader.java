/*
 * Stand-in for the log hook of the AIDE IDE, which no registry serves. There is no IDE here to
 * send the log to, so it does nothing.
 */
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

    public static void onContext(Context context, String idePackage) {
    }
}
