// Stand-in for the old Google Maps add-on (a map renderer is not rebuilt): the activity that
// hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
