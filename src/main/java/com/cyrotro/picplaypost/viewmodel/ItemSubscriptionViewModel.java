/*
 * Holds the bindable state of one purchasable row, covering its price, texts, type, selection,
 * badge count and the subscribed and loading flags. Every setter stores the value and then calls
 * notifyChange(), so bound views refresh even when set itself saw no change to report.
 */
package com.cyrotro.picplaypost.viewmodel;

import android.databinding.ObservableField;

public class ItemSubscriptionViewModel {
    /**
     * the price of the item
     */
    ObservableField<String> price = new ObservableField<>("");
    /**
     * the duration
     */
    ObservableField<Integer> duration = new ObservableField<>(0);
    /**
     * whether the item is selected or not
     */
    ObservableField<Boolean> selected = new ObservableField<>(false);
    /**
     * Badge count starting at 0. It has no getter, so only code in this package reads it directly.
     */
    ObservableField<Integer> badgeCount = new ObservableField<>(0);

    /**
     * Calls notifyChange() on every field except loading; no value is changed back to its initial
     * value.
     */
    public void reset() {
        price.notifyChange();
        duration.notifyChange();
        selected.notifyChange();
        badgeCount.notifyChange();
        type.notifyChange();
        subtitle.notifyChange();
        label.notifyChange();
        caption.notifyChange();
        buttonText.notifyChange();
        subscribed.notifyChange();
    }

    /**
     * Defaults to "inapp", the same type string BillingViewModel passes for its one-time product
     * query; setType replaces it.
     */
    ObservableField<String> type = new ObservableField<>("inapp");

    /**
     * Every setter in this class stores the value and then calls notifyChange() on the same field.
     */
    public void setLoading(Boolean loading) {
        this.loading.set(loading);
        // set notifies only when the stored reference changes, so notifyChange after it forces
        // bound views to refresh even with an identical value.
        this.loading.notifyChange();
    }

    ObservableField<String> subtitle = new ObservableField<>("");
    ObservableField<String> label = new ObservableField<>("");
    ObservableField<String> caption = new ObservableField<>("");
    ObservableField<String> buttonText = new ObservableField<>("");
    ObservableField<Boolean> subscribed = new ObservableField<>(false);
    /**
     * The only field that reset skips, so a reset sends no re-notification for loading.
     */
    ObservableField<Boolean> loading = new ObservableField<>(false);

    public ObservableField<Boolean> getSubscribed() {
        return subscribed;
    }

    public void setSubscribed(Boolean subscribed) {
        this.subscribed.set(subscribed);
        this.subscribed.notifyChange();
    }

    public ObservableField<String> getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText.set(buttonText);
        this.buttonText.notifyChange();
    }

    public ObservableField<String> getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption.set(caption);
        this.caption.notifyChange();
    }

    public ObservableField<String> getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle.set(subtitle);
        this.subtitle.notifyChange();
    }

    public ObservableField<String> getType() {
        return type;
    }

    public void setType(String t) {
        type.set(t);
        type.notifyChange();
    }

    public void setBadgeCount(Integer badgeCount) {
        this.badgeCount.set(badgeCount);
        this.badgeCount.notifyChange();
    }

    public ObservableField<Boolean> getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected.set(selected);
        this.selected.notifyChange();
    }

    public ObservableField<String> getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price.set(price);
        this.price.notifyChange();
    }

    public ObservableField<Integer> getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration.set(duration);
        this.duration.notifyChange();
    }
}
