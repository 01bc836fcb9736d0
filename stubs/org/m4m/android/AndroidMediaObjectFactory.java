// Stand-in for the org.m4m media framework: the factory a MediaFileInfo is built from.
package org.m4m.android;

import android.content.Context;

public class AndroidMediaObjectFactory {

    final Context context;

    public AndroidMediaObjectFactory(Context context) {
        this.context = context;
    }
}
