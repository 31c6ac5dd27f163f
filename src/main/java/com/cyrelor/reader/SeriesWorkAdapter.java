package com.cyrelor.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.PurchaseItem;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.views.SeriesWorkGridView;

import java.util.LinkedList;
import java.util.List;

/**
 * An adapter that binds a collection of {@link Work} objects to {@link SeriesWorkGridView} views.
 */
public class SeriesWorkAdapter extends BaseAdapter {
    /**
     * works and purchaseStates are read by the same position, so purchaseStates needs at least as
     * many entries as works.
     */
    private List<Work> works;
    private LinkedList<PurchaseItem> purchaseStates;
    private Context context;
    private View.OnClickListener itemClickListener;

    public SeriesWorkAdapter(Context context, List<Work> works, LinkedList<PurchaseItem> purchaseStates,
            View.OnClickListener itemClickListener) {
        this.context = context;
        this.works = works;
        this.purchaseStates = purchaseStates;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Measures each item that this adapter manages at a fixed width.
     *
     * @param gridWidth The fixed width of each {@link SeriesWorkGridView} view.
     */
    public void measureItems(int gridWidth) {
        // Measure each grid item at the given width.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(gridWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        // getView is called with a null convertView, so every item is inflated and bound afresh.
        // The measured views are not kept, and cost grows with each work.
        int numViews = getCount();
        for (int i = 0; i < numViews; i++) {
            SeriesWorkGridView view = (SeriesWorkGridView) getView(i, null, null);
            view.measure(widthSpec, heightSpec);
        }
    }

    @Override
    public int getCount() {
        return works.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are not exposed by position, and every id is 0, so callers cannot tell items apart
        // by id.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SeriesWorkGridView workView;
        LayoutInflater inflater = LayoutInflater.from(context);
        // A newly inflated view and a recycled one are both bound to the work at this position.
        if (convertView == null) {
            workView = (SeriesWorkGridView) inflater.inflate(R.layout.view_series_work_grid, parent,
                    false);
        } else {
            workView = (SeriesWorkGridView) convertView;
        }
        workView.bind(works.get(position), purchaseStates.get(position));
        // Set on recycled views too, so every view uses the current listener.
        workView.setOnClickListener(itemClickListener);
        return workView;
    }
}
