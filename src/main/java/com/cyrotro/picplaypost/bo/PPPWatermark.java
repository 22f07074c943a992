/*
 * Holds the watermark's text, font index and ARGB color, plus margins that are fixed at
 * construction, and keeps the first three in the app's default shared preferences. The constructor
 * and load both start from resetToDefaults, so a missing preference key falls back to the resource
 * text, font 0 and white. Margins are never saved or loaded and can only be set through the
 * constructor.
 */
package com.cyrotro.picplaypost.bo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyrotro.picplaypost.R;

public class PPPWatermark {
    private String text;
    private int font;
    private int color;
    private int marginX, marginY;

    public PPPWatermark(Context con, int marginX, int marginY)
    {
        this.marginX = marginX;
        this.marginY = marginY;
        resetToDefaults(con);
    }

    public void resetToDefaults(Context con){
        text = con.getText(R.string.setting_watermark_text_cont).toString();
        font = 0;
        // 0xFFFFFFFF is opaque white in Android's ARGB int format.
        color = 0xFFFFFFFF;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getFont() {
        return font;
    }

    public void setFont(int font) {
        this.font = font;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getMarginX() {
        return marginX;
    }

    public int getMarginY() {
        return marginY;
    }

    public void save(Context con)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("watermark_text", this.text);
        editor.putInt("watermark_font", this.font);
        editor.putInt("watermark_color", this.color);
        // commit writes synchronously and returns whether it succeeded; that result is ignored
        // here.
        editor.commit();
    }

    public void load(Context con)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
        // Resetting first makes each stored default below the fallback for its key, so a stale
        // value set earlier on this object never survives a load.
        this.resetToDefaults(con);
        this.text = settings.getString("watermark_text", this.text);
        this.font = settings.getInt("watermark_font", this.font);
        this.color = settings.getInt("watermark_color", this.color);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PPPWatermark) {
            PPPWatermark wmark = (PPPWatermark) o;
            // Margins are part of equality even though they are not persisted, so two watermarks
            // with the same saved settings but different margins are unequal.
            if(this.text.equals(wmark.text) && this.font == wmark.font && this.color == wmark.color
                    && this.marginX == wmark.marginX && this.marginY == wmark.marginY)
                return true;
            else
                return false;
        } else {
            return false;
        }
    }
}
