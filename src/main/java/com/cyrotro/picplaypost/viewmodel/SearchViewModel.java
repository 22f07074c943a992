/*
 * Exposes two observable flags, for search and filter, that both start false. There are no
 * setters, so callers change the flags through the returned fields.
 */
package com.cyrotro.picplaypost.viewmodel;

import android.databinding.ObservableField;

public class SearchViewModel {

    ObservableField<Boolean> searchEnabled = new ObservableField<>(false);
    ObservableField<Boolean> filterEnabled = new ObservableField<>(false);

    public ObservableField<Boolean> getSearchEnabled() {
        return searchEnabled;
    }

    public ObservableField<Boolean> getFilterEnabled() {
        return filterEnabled;
    }
}
