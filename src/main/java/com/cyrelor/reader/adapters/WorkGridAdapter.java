/*
 * Grid adapter that shows one PurchaseItem per cell with title, release date, cover, read button,
 * an optional subscription label and a badge. Each bound holder becomes an observer of its
 * PurchaseItem, so download or purchase changes reach it through update. Because cells are
 * recycled, the holder first stops observing the item it showed before. Tapping the cell opens
 * WorkActivity for the work's id, and tapping the read button goes to the holder's onReadClicked.
 */
package com.cyrelor.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.PurchaseItem;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.reader.WorkActivity;
import com.cyrelor.reader.interfaces.WorkProvider;
import com.cyrelor.reader.views.WorkViewHolder;

import java.util.LinkedList;
import java.util.List;

public class WorkGridAdapter extends RecyclerView.Adapter<WorkGridAdapter.WorkGridHolder> implements WorkProvider
{
    private List<PurchaseItem> works;
    private Context context;

    /**
     * The list is stored by reference and must not be null, since getItemCount calls size on it.
     */
    public WorkGridAdapter(Context context, List<PurchaseItem> series)
    {
        this.works = series;
        this.context = context;
    }

    @Override
    public int getItemCount()
    {
        return works.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);

        // deleteObservers removes every observer of each item, so once the grid leaves its
        // RecyclerView no item keeps a reference to a cell.
        for (PurchaseItem controller : works)
        {
            controller.deleteObservers();
        }
    }

    /**
     * Swaps in a new list and rebinds every visible cell; holders move their observation to the
     * new items as they are rebound.
     */
    public void setWorks(LinkedList<PurchaseItem> works)
    {
        this.works = works;
        notifyDataSetChanged();
    }

    @Override
    public WorkGridHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the cell to the parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.work_grid_view_entry, parent, false);

        return new WorkGridHolder(v);
    }

    /**
     * Cell holder that keeps the grid layout's views; the observing and read logic is inherited
     * from WorkViewHolder.
     */
    public static class WorkGridHolder extends WorkViewHolder
    {
        /**
         * Views:
         *
         * - Frame
         * - Cover Image
         * - Title and Date TextViews
         * - Read Button
         */
        private View contentFrame;
        private TextView titleView;
        private TextView dateView;
        private TextView subscriptionView;

        private TextView badgeView;

        public WorkGridHolder(View v)
        {
            super(v);

            contentFrame = v.findViewById(R.id.content_frame);
            titleView = (TextView) v.findViewById(R.id.series_work_title);
            dateView = (TextView) v.findViewById(R.id.series_work_date);
            // coverView and readButton are inherited fields, filled here from this layout's ids.
            coverView = (ImageView) v.findViewById(R.id.cover);
            readButton = (WorkProgressButton) v.findViewById(R.id.read);
            subscriptionView = (TextView) v.findViewById(R.id.subscription_name);
            badgeView = (TextView) v.findViewById(R.id.badge_textview);
        }
    }

    @Override
    public void onBindViewHolder(final WorkGridHolder holder, int position)
    {
        final PurchaseItem item = works.get(position);
        final Work work = item.work;
        
        // Set the text in the items
        holder.titleView.setText(work.subName);
        // The pattern gives the full month name, the day and a four-digit year, for example "March
        // 5, 2016".
        holder.dateView.setText(DateFormat.format("MMMM d, yyyy",work.released));

        holder.bind(work, context);

        // A reused row hides the label and badge of the work it showed before.
        holder.subscriptionView.setVisibility(View.GONE);
        holder.badgeView.setVisibility(View.GONE);
        // The label needs both subscriptions enabled app-wide and at least one subscription on the
        // work; its text is the single app-wide subscription name, not one taken from the work.
        if (Application.settings.isSubscriptionEnabled() && !work.subscriptions.isEmpty())
        {
            final String subscription = Application.settings.getSubscriptionName();
            holder.subscriptionView.setText(subscription);
            holder.subscriptionView.setVisibility(View.VISIBLE);
        }

        //---- Download controller
        holder.stopObservingController();
        item.addObserver(holder);
        holder.readButton.setController(item);
        holder.update(item, null);
        holder.readButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                holder.onReadClicked();
            }
        });
        holder.contentFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built from and started with the adapter's context, the one passed
                // to the constructor.
                final Intent intent = WorkActivity.createIntent(context, work.id);
                context.startActivity(intent);
            }
        });

        // If the work has a badge, it needs to be shown.
        String badge = work.badge;
        // A null or empty badge leaves the badge view hidden.
        if (!TextUtils.isEmpty(badge))
        {
            holder.badgeView.setText(badge);
            holder.badgeView.setVisibility(View.VISIBLE);
        }
    }

    
}
