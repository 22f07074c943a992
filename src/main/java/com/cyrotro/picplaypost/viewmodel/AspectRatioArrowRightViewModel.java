package com.cyrotro.picplaypost.viewmodel;

import android.databinding.ObservableField;

/**
 * Holds one flag that a layout can bind to through this model.
 */
public class AspectRatioArrowRightViewModel {

    ObservableField<Boolean> arrowRight = new ObservableField(false);

    /**
     * Stores the flag and then calls notifyChange() on the same field.
     */
    public void setArrowRight(Boolean arrowRight) {
        this.arrowRight.set(arrowRight);
        this.arrowRight.notifyChange();
    }
}
