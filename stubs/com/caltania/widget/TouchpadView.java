/* Stand-in for the X display's touchpad view (not part of the app): a plain View under the HUD. */
package com.caltania.widget;

import android.content.Context;
import android.view.View;

public class TouchpadView extends View {
    public TouchpadView(Context context) {
        super(context);
    }
}
