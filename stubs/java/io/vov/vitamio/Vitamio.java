// Stand-in for the Vitamio player library (not served by any registry): the platform's own
// decoder needs no native libraries to unpack, so the library is always ready.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
    public static boolean isInitialized(Context context) {
        return true;
    }
}
