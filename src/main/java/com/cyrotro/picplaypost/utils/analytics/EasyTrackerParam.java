package com.cyrotro.picplaypost.utils.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

/**
 * One Google Analytics event, sent by PPPBaseActivity.trackEvent with the tracker of context.
 * The setters return this, so an event is built in one chain.
 */
public class EasyTrackerParam {

    public Context context;
    public String category;
    public String action;
    public String label;
    /**
     * Null sends the event without a value.
     */
    public Long value;

    public EasyTrackerParam(Context context) {
        this.context = context;
    }

    public EasyTrackerParam setEvent(String category, String action, String label) {
        this.category = category;
        this.action = action;
        this.label = label;
        return this;
    }

    public EasyTrackerParam setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * The screen the event happened on, used as the category.
     */
    public EasyTrackerParam setScreenName(String screenName) {
        this.category = screenName;
        return this;
    }

    /**
     * The screens and dialogs that led here, oldest first, joined as the action. Example:
     * [MainActivity, dialog3x3ProEdit] gives "MainActivity>dialog3x3ProEdit".
     */
    public EasyTrackerParam setHistory(List<String> history) {
        this.action = history != null ? TextUtils.join(">", history) : null;
        return this;
    }

    /**
     * Only a whole number becomes the value; any other text leaves the event without one.
     */
    public EasyTrackerParam setValue(String value) {
        try {
            this.value = Long.valueOf(value);
        } catch (NumberFormatException e) {
            this.value = null;
        }
        return this;
    }
}
