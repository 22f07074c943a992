package com.cyrotro.picplaypost.viewmodel;

import android.databinding.ObservableField;

/**
 * Bindable state for one settings row.
 */
public class ItemSettingViewModel {

    ObservableField<Integer> index = new ObservableField(0);
    ObservableField<String> title = new ObservableField("");
    ObservableField<String> description = new ObservableField("");
    ObservableField<String> url = new ObservableField("");
    ObservableField<Boolean> enabled = new ObservableField(true);

    public ObservableField<Integer> getIndex() {
        return index;
    }

    /**
     * These setters only call set; they do not call notifyChange() afterwards the way the
     * subscription item setters do.
     */
    public void setIndex(Integer index) {
        this.index.set(index);
    }

    public ObservableField<String> getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    /**
     * Calls notifyChange() on four fields but does not change their values, and leaves enabled
     * untouched.
     */
    public void clear() {
        index.notifyChange();
        title.notifyChange();
        description.notifyChange();
        url.notifyChange();
    }

    public ObservableField<String> getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description.set(description);
    }

    public ObservableField<String> getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url.set(url);
    }

    public ObservableField<Boolean> getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled.set(enabled);
    }
}
