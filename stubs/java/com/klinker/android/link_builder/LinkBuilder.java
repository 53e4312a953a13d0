// Stand-in for klinker's link_builder, which can't be had here. A small working replacement:
// build() returns the text with a ClickableSpan on every occurrence of each link's text, drawn as
// the Link says and calling its click listener with that text. The caller puts the result in a
// TextView and gives it a LinkMovementMethod.
package com.klinker.android.link_builder;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LinkBuilder {

    private final String text;
    private final List<Link> links = new ArrayList<>();

    private LinkBuilder(String text) {
        this.text = text;
    }

    public static LinkBuilder from(Context context, String text) {
        return new LinkBuilder(text);
    }

    public LinkBuilder addLinks(List<Link> links) {
        this.links.addAll(links);
        return this;
    }

    public CharSequence build() {
        SpannableString spannable = new SpannableString(text);
        for (Link link : links) {
            if (link.text == null || link.text.isEmpty()) {
                continue;
            }
            for (int start = text.indexOf(link.text); start >= 0;
                 start = text.indexOf(link.text, start + link.text.length())) {
                spannable.setSpan(new LinkSpan(link), start, start + link.text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    private static final class LinkSpan extends ClickableSpan {
        private final Link link;

        LinkSpan(Link link) {
            this.link = link;
        }

        @Override
        public void onClick(View widget) {
            if (link.getOnClickListener() != null) {
                link.getOnClickListener().onClick(link.text);
            }
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            super.updateDrawState(paint);
            if (link.getTextColor() != 0) {
                paint.setColor(link.getTextColor());
            }
            paint.setUnderlineText(link.isUnderlined());
            if (link.getTypeface() != null) {
                paint.setTypeface(link.getTypeface());
            }
        }
    }
}
