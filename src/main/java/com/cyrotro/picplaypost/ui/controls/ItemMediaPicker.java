/*
 * Holds the id, name and path of one media item behind getters on a RelativeLayout; every
 * constructor runs setupView, which returns at once in the layout editor's preview.
 */
package com.cyrotro.picplaypost.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ItemMediaPicker extends RelativeLayout {

    private int itemId;
    private String name;
    private String path;
    
    public ItemMediaPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView();
    }

    public ItemMediaPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }
    
    public ItemMediaPicker(Context context) {
        super(context);
        setupView();
    }
    
    public int getIdOfItem() {
        return itemId;
    }
    
    public String getNameOfItem() {
        return name;
    }
    
    public String getPathOfItem() {
        return path;
    }

    private void setupView(){
        
        // isInEditMode is true only while the layout editor renders a preview, and setup is
        // skipped there.
        if(isInEditMode()) return;
    }
}
