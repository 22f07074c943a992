package com.cyrotro.picplaypost.viewmodel;

import android.databinding.ObservableField;

/**
 * Holds three observable view flags: expanded and shown start false, and enabled starts true.
 */
public class YoutubeViewModel {

    ObservableField<Boolean> expanded = new ObservableField(false);
    ObservableField<Boolean> shown = new ObservableField(false);
    ObservableField<Boolean> enabled = new ObservableField(true);

    public ObservableField<Boolean> getEnabled() {
        return enabled;
    }

    /**
     * Only calls set, while setShown and setExpanded also call notifyChange().
     */
    public void setEnabled(Boolean enabled) {
        this.enabled.set(enabled);
    }

    public ObservableField<Boolean> getShown() {
        return shown;
    }

    public void setShown(Boolean shown) {
        this.shown.set(shown);
        // notifyChange after set forces observers to refresh even when set finds the same value
        // and stays silent.
        this.shown.notifyChange();
    }

    public ObservableField<Boolean> getExpanded() {
        return expanded;
    }

    public void setExpanded(Boolean expanded) {
        this.expanded.set(expanded);
        this.expanded.notifyChange();
    }
}
