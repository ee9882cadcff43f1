// Stand-in for Vitamio's MediaController (not served by any registry): a plain view; the app's
// own media controls do the work.
package io.vov.vitamio.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaController extends FrameLayout {
    public MediaController(Context context) {
        super(context);
    }
}
