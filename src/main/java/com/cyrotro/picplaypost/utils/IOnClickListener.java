package com.cyrotro.picplaypost.utils;

import android.view.View;

/**
 * The click handler that the layouts' bindings hand their views' clicks to.
 */
public interface IOnClickListener {
    void onClick(View view);
}
