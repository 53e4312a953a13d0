// Stand-in for klinker's link_builder, which can't be had here. A piece of text to turn into a
// link, with its look (colour, underline, typeface) and its click listener.
package com.klinker.android.link_builder;

import android.graphics.Typeface;

public class Link {

    final String text;
    private boolean underlined = true;
    private int textColor; // 0: the text view's own link colour
    private Typeface typeface;
    private OnClickListener onClickListener;

    public Link(String text) {
        this.text = text;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public void setUnderlined(boolean underlined) {
        this.underlined = underlined;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public interface OnClickListener {
        void onClick(String clickedText);
    }
}
