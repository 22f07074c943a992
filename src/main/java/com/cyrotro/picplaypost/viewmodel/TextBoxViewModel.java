/*
 * Holds the text box's bindable display state as ObservableFields and seeds defaults in the
 * constructor: empty text, visible, padding 8, single line, wrap-content size and zero
 * translation, rotation, alpha and opacity. The public setters change the value inside the
 * existing field object rather than replacing it. Because of that, views bound to the field keep
 * observing it and get the update. Only text, visibility, padding, textColor, fontRes and alpha
 * have accessors; the other fields are package-private.
 */
package com.cyrotro.picplaypost.viewmodel;

import android.databinding.ObservableField;
import android.view.View;
import android.view.ViewGroup;

import com.lorbelix.itunesmusicsdk.R;

public class TextBoxViewModel {
    ObservableField<String> text;


    ObservableField<Integer> visibility;
    ObservableField<Integer> padding;
    ObservableField<Integer> textColor;
    ObservableField<Integer> fontRes;
    ObservableField<Integer> gravity;
    ObservableField<Integer> lines;
    ObservableField<Integer> width;
    ObservableField<Integer> height;

    ObservableField<Integer> translateX;
    ObservableField<Integer> translateY;
    ObservableField<Integer> rotation;

    ObservableField<Integer> alpha;
    ObservableField<Integer> opacity;

    public TextBoxViewModel() {
        this.text = new ObservableField<>("");
        this.visibility = new ObservableField<>(View.VISIBLE);
        this.padding = new ObservableField<>(8);
        // Stores a color resource id, not a resolved color value, so the binding side must resolve
        // it.
        this.textColor = new ObservableField<Integer>(R.color.accent_green);
        this.fontRes = new ObservableField<>(2131166017);
        this.gravity = new ObservableField<>(0);
        this.lines = new ObservableField<>(1);
        // WRAP_CONTENT is a layout-params constant, so width and height hold sizing modes here
        // rather than pixel sizes.
        this.width = new ObservableField<>(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.height = new ObservableField<>(ViewGroup.LayoutParams.WRAP_CONTENT);

        this.translateX = new ObservableField<>(0);
        this.translateY = new ObservableField<>(0);
        this.rotation = new ObservableField<>(0);

        this.alpha = new ObservableField<>(0);
        this.opacity = new ObservableField<>(0);
    }

    public ObservableField<Integer> getAlpha() {
        return alpha;
    }

    public void setAlpha(Integer alpha) {
        // set() updates the value held by the shared field, and the getter hands out that same
        // field object, so the binding sees the change.
        this.alpha.set(alpha);
    }

    public ObservableField<String> getText() {
        return text;
    }

    public void setText(String text) {
        this.text.set(text);
    }

    public ObservableField<Integer> getVisibility() {
        return visibility;
    }

    public void setVisibility(Integer visibility) {
        this.visibility.set(visibility);
    }

    public ObservableField<Integer> getPadding() {
        return padding;
    }

    public void setPadding(Integer padding) {
        this.padding.set(padding);
    }

    public ObservableField<Integer> getTextColor() {
        return textColor;
    }

    public void setTextColor(Integer textColor) {
        this.textColor.set(textColor);
    }

    public ObservableField<Integer> getFontRes() {
        return fontRes;
    }

    public void setFontRes(Integer fontRes) {
        this.fontRes.set(fontRes);
    }
}
