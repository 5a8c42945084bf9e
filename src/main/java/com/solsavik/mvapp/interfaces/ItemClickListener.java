/*
 * Callback for a click on one item, given its view and position.
 */
package com.solsavik.mvapp.interfaces;

import android.view.View;

public interface ItemClickListener {
    void onClick(View view,int position);
}
