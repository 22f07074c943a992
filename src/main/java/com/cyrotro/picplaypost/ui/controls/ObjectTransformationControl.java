package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The overlay of the frame editor's layout that sits above the frame; the frame view itself
 * handles the moving, scaling and rotating, so this view only takes its place in the layout.
 */
public class ObjectTransformationControl extends View {

    public ObjectTransformationControl(Context context) {
        super(context);
    }

    public ObjectTransformationControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
