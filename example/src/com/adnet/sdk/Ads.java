/*
 * init only stores a context; show launches AdActivity from its own context argument, passing the
 * placement string as the "placement" extra.
 */
package com.adnet.sdk;

import android.content.Context;
import android.content.Intent;

/** Entry point of the example Ad Network SDK. */
public class Ads {
    private static Context context;

    public static void init(Context c) {
        context = c;
    }

    public static void show(Context c, String placement) {
        Intent intent = new Intent(c, AdActivity.class);
        intent.putExtra("placement", placement);
        c.startActivity(intent);
    }
}
