/*
 * Turns taps on the three bar buttons into listener calls and lets the owner tint or describe a
 * button by index. onFinishInflate has to run before setMode or any index method, since it finds
 * the buttons and builds the index array. Listeners can be set or cleared at any time, because
 * each click checks for null first.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.graphicpop.reader.asia.R;

/**
 * The bar above a series' episodes: the list/grid toggle (button 0), the sort button (1) and the
 * filter button (2). A tinted button marks a sort or filter other than the default.
 */
public class SeriesEpisodeSectionHeaderView extends LinearLayout {

    /**
     * Opens the sheets behind the sort and filter buttons.
     */
    public interface SheetButtonListener {
        void openSortSheet();
        void openFilterSheet();
    }

    /**
     * Hears the mode chosen: 0 list, 1 grid.
     */
    public interface ModeListener {
        void onModeChanged(int mode);
    }

    private ToggleButton modeButton;
    private View[] buttons;
    private ModeListener modeListener;
    private SheetButtonListener sheetButtonListener;

    public SeriesEpisodeSectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        modeButton = (ToggleButton) findViewById(R.id.mode_button);
        Button sortButton = (Button) findViewById(R.id.sort_button);
        Button filterButton = (Button) findViewById(R.id.filter_button);
        // The array order fixes the indexes the tint and description methods take; an index
        // outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        buttons = new View[] {modeButton, sortButton, filterButton};

        modeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (modeListener != null) {
                    // A ToggleButton flips its checked state before the click listener runs, so a
                    // button that is now checked reports grid, 1.
                    modeListener.onModeChanged(modeButton.isChecked() ? 1 : 0);
                }
            }
        });
        sortButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sheetButtonListener != null) {
                    sheetButtonListener.openSortSheet();
                }
            }
        });
        filterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sheetButtonListener != null) {
                    sheetButtonListener.openFilterSheet();
                }
            }
        });
    }

    public void setMode(int mode) {
        // Any value other than 1 shows list. setChecked does not run the click listener, so the
        // mode listener hears nothing from this call.
        modeButton.setChecked(mode == 1);
    }

    public void setModeListener(ModeListener listener) {
        modeListener = listener;
    }

    public void setSortAndFilterListener(SheetButtonListener listener) {
        sheetButtonListener = listener;
    }

    public void setIconColorFilter(int buttonIndex) {
        // mutate() gives this background its own state, so the tint does not reach other views
        // sharing the same drawable; SRC_ATOP recolours the drawable's pixels and keeps its shape.
        buttons[buttonIndex].getBackground().mutate().setColorFilter(
                ContextCompat.getColor(getContext(), R.color.series_button_active), PorterDuff.Mode.SRC_ATOP);
    }

    public void clearIconColorFilter(int buttonIndex) {
        // Removes the tint set by setIconColorFilter, returning the button to its default look.
        buttons[buttonIndex].getBackground().clearColorFilter();
    }

    public void setButtonContentDescription(int buttonIndex, String description) {
        buttons[buttonIndex].setContentDescription(description);
    }

    public void clear() {
        // Dropping both listeners makes later taps do nothing; the toggle state and any tints stay
        // as they are.
        modeListener = null;
        sheetButtonListener = null;
    }
}
