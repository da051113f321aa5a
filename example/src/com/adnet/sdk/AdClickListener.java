/*
 * Hides the clicked view; AdActivity attaches it to its WebView.
 */
package com.adnet.sdk;

import android.view.View;

public class AdClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        v.setVisibility(View.GONE);
    }
}
