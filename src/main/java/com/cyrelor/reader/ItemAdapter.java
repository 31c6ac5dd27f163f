/*
 * Turns a list of section headers and rows of slots into list rows, dropping headers when asked.
 * Headers fill a name view in their own layout. Rows are rebuilt on each bind as weighted cells,
 * each holding a cover sized from its slot and a name. Clicks go to the ItemClickListener, and a
 * recycled row has its pending cover loads cancelled.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.core.util.ImageUrls;
import com.cyrelor.base.net.models.AbstractSlot;
import com.cyrelor.base.net.models.CarouselSlot;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Slot;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Shows the rows built by SectionLayouts: section headers and rows of slots. Each item in a slot
 * shows its cover and its name; a tap reports the item with its row and its place in the row.
 */
public class ItemAdapter extends BaseAdapter implements AbsListView.RecyclerListener {

    /**
     * row is the position in the adapter after header filtering. position counts cells across the
     * whole row, carousel items included.
     */
    public interface ItemClickListener {
        void openItem(Item item, int row, int position);
    }

    private final Context context;
    private final boolean animate;
    private final boolean showHeaders;
    private final ItemClickListener listener;
    /**
     * Starts empty so getCount works before setElements is first called.
     */
    private LinkedList<CollectionLoader.ListItem> elements = new LinkedList<>();

    /**
     * @param animate     rows fade in as they are shown
     * @param showHeaders section headers are shown; otherwise only the rows of items
     */
    public ItemAdapter(Context context, boolean animate, boolean showHeaders, ItemClickListener listener) {
        this.context = context;
        this.animate = animate;
        this.showHeaders = showHeaders;
        this.listener = listener;
    }

    /**
     * Null clears the list.
     */
    public void setElements(LinkedList<CollectionLoader.ListItem> elements) {
        // The adapter builds a filtered list of its own, so it never changes the caller's list.
        this.elements = new LinkedList<>();
        if (elements != null) {
            for (CollectionLoader.ListItem element : elements) {
                if (showHeaders || !(element instanceof CollectionLoader.SectionHeader)) {
                    this.elements.add(element);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the elements are set again.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is for headers and type 1 for slot rows, so a recycled view comes back only for
        // an element of its own kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return elements.get(position) instanceof CollectionLoader.SectionHeader ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CollectionLoader.ListItem element = elements.get(position);
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(element.getLayoutRes(), parent, false);
        }

        if (element instanceof CollectionLoader.SectionHeader) {
            TextView nameView = (TextView) view.findViewById(R.id.section_name);
            nameView.setText(((CollectionLoader.SectionHeader) element).name);
        } else {
            // A slot row's layout must have a LinearLayout as its root.
            bindRow((LinearLayout) view, (CollectionLoader.SlotList) element, position);
        }

        if (animate) {
            // The fade plays on every bind, recycled rows included.
            view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        }
        return view;
    }

    /**
     * A slot takes its share of the row's width; a carousel slot shares it among its items. Cover
     * heights follow the slot's ratio.
     */
    private void bindRow(LinearLayout row, CollectionLoader.SlotList slots, int rowIndex) {
        // A recycled row still holds the cells of the row it showed before.
        row.removeAllViews();
        int rowWidth = context.getResources().getDisplayMetrics().widthPixels;
        int index = 0;
        for (AbstractSlot slot : slots) {
            List<Item> items = slot instanceof CarouselSlot
                    ? ((CarouselSlot) slot).items
                    : Collections.singletonList(((Slot) slot).item);
            for (Item item : items) {
                // share is the slot's width divided by its item count; a width of 0.5 with two
                // items gives 0.25 per cell, about 270 px of a 1080 px row.
                float share = slot.width / items.size();
                // The pixel width only sizes the cover and picks its image; the cell's laid-out
                // width comes from the weight below.
                View cell = createCell(item, (int) (rowWidth * share), slot.ratio, rowIndex, index++);
                // A width of 0 with a weight lets the cells split the row in proportion to their
                // shares.
                row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, share));
            }
        }
    }

    private View createCell(final Item item, int width, float ratio, final int row, final int position) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.series_work_margin);
        // The padding insets the cover, so the cover is drawn slightly narrower than the width
        // used to size it.
        cell.setPadding(margin, margin, margin, margin);
        // The cover and the name take the tap as well as the cell around them.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openItem(item, row, position);
            }
        };
        cell.setOnClickListener(clickListener);

        ImageView coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setContentDescription(item.name);
        coverView.setOnClickListener(clickListener);
        // The cover height is the width times the ratio, so 270 px at ratio 1.5 gives 405 px.
        cell.addView(coverView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (width * ratio)));
        // The image is picked with the inverse ratio, about 0.67 for a ratio of 1.5.
        Picasso.with(context).load(ImageUrls.pick(item.cover, 1 / ratio, width)).into(coverView);

        TextView nameView = new TextView(context);
        nameView.setText(item.name);
        nameView.setOnClickListener(clickListener);
        cell.addView(nameView);
        return cell;
    }

    /**
     * Cancels the cover loads of a row that has scrolled away.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        if (view instanceof LinearLayout) {
            LinearLayout row = (LinearLayout) view;
            for (int i = 0; i < row.getChildCount(); i++) {
                View cell = row.getChildAt(i);
                if (cell instanceof LinearLayout) {
                    // This relies on createCell adding the cover as each cell's first child.
                    View coverView = ((LinearLayout) cell).getChildAt(0);
                    Picasso.with(context).cancelRequest((ImageView) coverView);
                }
            }
        }
    }
}
