/*
 * A RecyclerView that trades its own visibility with an optional empty view, depending on whether
 * the adapter has any items.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SeriesRecyclerView extends RecyclerView {

    private View emptyView;

    public SeriesRecyclerView(Context context) {
        super(context);
    }

    public SeriesRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeriesRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The observer moves from the old adapter to the new one, so only the attached adapter can
     * trigger updates; the empty state is checked right after the swap.
     */
    @Override public void setAdapter(Adapter adapter) {
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);

        updateEmptyState();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    private void updateEmptyState() {
        // Nothing changes until both an empty view and an adapter are set. Zero items shows the
        // empty view and hides the list, and one or more does the reverse.
        if (emptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible =
                    getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    private AdapterDataObserver dataObserver = new AdapterDataObserver() {
        // Only the whole-data change callback is handled, so item-range notifications don't update
        // the empty state.
        @Override public void onChanged() {
            super.onChanged();
            updateEmptyState();
        }
    };
}
