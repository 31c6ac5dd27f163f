/*
 * Wraps text in a SpannableString that carries one StyleSpan over its whole length: bold for
 * titles, normal for body text. Null text becomes an empty styled string, and orEmpty applies the
 * same null rule to plain strings.
 */
package com.cyrelor.base.core.util;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * The app's text styles: bold titles, plain body text.
 */
public final class TextUtils2 {
    private TextUtils2() {}

    private static SpannableString style(CharSequence text, int style) {
        SpannableString styled = new SpannableString(text == null ? "" : text);
        // With EXCLUSIVE_EXCLUSIVE, text added later at either edge does not take the style.
        styled.setSpan(new StyleSpan(style), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    public static CharSequence formatTitle(CharSequence text) {
        return style(text, Typeface.BOLD);
    }

    public static CharSequence formatText(CharSequence text) {
        return style(text, Typeface.NORMAL);
    }

    public static String orEmpty(String text) {
        return text == null ? "" : text;
    }
}
