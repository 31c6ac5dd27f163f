/*
 * Shows a series' description as its text; bind sets it from the series and clear empties it, so a
 * reused view shows no earlier description.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyrelor.base.net.models.Series;

/**
 * The description of a series.
 */
public class SeriesDescriptionView extends TextView {

    public SeriesDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(Series series) {
        setText(series.description);
    }

    public void clear() {
        setText(null);
    }
}
