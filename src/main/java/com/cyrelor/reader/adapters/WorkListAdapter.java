/*
 * List adapter for PurchaseItem rows that adds an unavailable label, a strip of feature icons and
 * a remove button for downloaded works. Binding resets each row's views, wires the click handlers
 * and makes the holder an observer of its item. WorkListHolder.update then uses the item's status
 * and the work's availability to decide whether the label or the remove button appears. Removing
 * goes through DownloadManager, records two analytics events, clears the item's download and
 * reruns update on the row.
 */
package com.cyrelor.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.PurchaseItem;
import com.cyrelor.base.assets.AssetProvider;
import com.cyrelor.base.assets.DownloadManager;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.net.models.Features;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.store.download.WorkDownload;
import com.cyrelor.base.views.WorkProgressButton;
import com.cyrelor.reader.WorkActivity;
import com.cyrelor.reader.interfaces.WorkProvider;
import com.cyrelor.reader.views.WorkViewHolder;

import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

public class WorkListAdapter extends RecyclerView.Adapter<WorkListAdapter.WorkListHolder> implements WorkProvider
{
    private List<PurchaseItem> works;
    private Context context;

    /**
     * The list is stored by reference and must not be null, since getItemCount reads its size.
     */
    public WorkListAdapter(Context context, List<PurchaseItem> series)
    {
        this.context = context;
        works = series;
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

        // Removing every observer of each item keeps the items from referring to rows after the
        // list leaves its RecyclerView.
        for (PurchaseItem controller : works)
        {
            controller.deleteObservers();
        }
    }

    public void setWorks(LinkedList<PurchaseItem> works)
    {
        this.works = works;
        notifyDataSetChanged();
    }

    @Override
    public WorkListHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.work_list_view_entry, parent, false);

        return new WorkListHolder(v);
    }

    /**
     * Row holder that adds the list-only views to WorkViewHolder and updates them when its
     * observed item changes.
     */
    public static class WorkListHolder extends WorkViewHolder
    {
        static final String TAG = WorkListHolder.class.getSimpleName();
        
        /**
         * Views:
         *
         * - Frame
         * - Cover Image
         * - Title and Date TextViews
         * - Unavailable TextView
         * - Feature Icons
         * - Read Button
         * - Remove Button
         */
        private View contentFrame;
        private TextView titleView;
        private TextView dateView;
        private TextView unavailableView;
        private LinearLayout featureIcons;
        private Button removeButton;
        private TextView subscriptionView;
        private TextView badgeView;

        public WorkListHolder(View v)
        {
            super(v);

            contentFrame = v.findViewById(R.id.content_frame);
            titleView = (TextView) v.findViewById(R.id.series_work_title);
            dateView = (TextView) v.findViewById(R.id.series_work_date);
            coverView = (ImageView) v.findViewById(R.id.cover);
            unavailableView = (TextView) v.findViewById(R.id.unavailable);
            featureIcons = (LinearLayout) v.findViewById(R.id.series_work_feature_icons);
            readButton = (WorkProgressButton) v.findViewById(R.id.read);
            removeButton	  = (Button) v.findViewById(R.id.remove);
            subscriptionView = (TextView) v.findViewById(R.id.subscription_name);
            badgeView = (TextView) v.findViewById(R.id.badge_textview);
        }
        
        public void onRemoveClicked()
        {
            // The item comes from the read button's controller, which onBindViewHolder set to the
            // row's current PurchaseItem.
            PurchaseItem controller = readButton.getController();

            Context context = removeButton.getContext();

            if (removeButton == null || controller == null || context == null)
            {
                // With no controller the tap only logs, and the row stays as it is.
                Log.e(TAG, "controller, context, or removeButton is null onRemoveClicked()");
            }
            else
            {
                // This single id feeds the download manager and both analytics events, so all
                // three refer to the same work.
                String id = controller.work.id;

                DownloadManager.getInstance().remove(id);
                
                Analytics analytics = Analytics.getInstance();
                analytics.trackWorkRemoved(id);
                analytics.trackDownloadRemoved(id);
                
                //---- At this point the UNAVAILABLE text should be updated
                controller.clearDownload();
                // The row is refreshed by calling update directly instead of waiting for a
                // notification from the item. The remove button is hidden afterwards because
                // update can only show it, never hide it.
                this.update(controller, null);
                removeButton.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Called by the observed item and directly from binding and removal; anything other than a
         * PurchaseItem is ignored after the base update. It only makes views visible or sets label
         * text, so hiding is left to onBindViewHolder and onRemoveClicked, which reset the views
         * before calling it.
         */
        @Override
        public void update(Observable observable, Object object)
        {
            super.update(observable, object);

            PurchaseItem controller = null;
            if (observable instanceof PurchaseItem)
            {
                controller = (PurchaseItem) observable;
            }
            
            if (controller == null)
            {
                return;
            }

            AssetProvider.Status status = controller.status;
            // With no status the label depends on availability alone. For example, an available
            // paid work that is not owned, whose download exists, is not cached and has a null
            // downloadUrl, shows the label. An owned or free available work shows nothing.
            if (status == null)
            {
                Work work = controller.work;
                
                Work.Availability availability = work.availability();
                if (availability == Work.Availability.AVAILABLE)
                {
                    if (work.paid)
                    {
                        WorkDownload download = controller.getDownload();
                        //---- A paid work without a usable download is shown as unavailable
                        if (!controller.owned && download != null && !download.isCached() && download.downloadUrl == null)
                        {
                            unavailableView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else if (!work.preRelease())
                {
                    unavailableView.setVisibility(View.VISIBLE);
                    
                    // Only the region and plain not-available cases change the text; the label is
                    // made visible before either check.
                    if (availability == Work.Availability.NOT_AVAILABLE_REGION)
                    {
                        unavailableView.setText(R.string.series_unavailable_geo);
                    }
                    else if (availability == Work.Availability.NOT_AVAILABLE)
                    {
                        unavailableView.setText(R.string.series_unavailable_default);
                    }				
                }
            }
            else if (status.getState() == AssetProvider.Status.State.COMPLETE)
            {
                removeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBindViewHolder(final WorkListHolder holder, int position)
    {
        final PurchaseItem item = works.get(position);
        final Work work = item.work;

        // Set the text in the fields
        holder.titleView.setText(work.subName);
        
        // Same pattern as the grid, giving dates such as "March 5, 2016".
        holder.dateView.setText(DateFormat.format("MMMM d, yyyy",work.released));

        holder.bind(work, context);

        // The remove button and the unavailable label stay hidden until update() finds a completed
        // download or an unavailable work
        holder.removeButton.setVisibility(View.INVISIBLE);
        holder.unavailableView.setVisibility(View.GONE);
        holder.removeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                holder.onRemoveClicked();
            }
        });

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
                // The activity is started with the adapter's context, the one given to the
                // constructor.
                final Intent intent = WorkActivity.createIntent(context, work.id);
                context.startActivity(intent);
            }
        });
		
		// Reset the feature icons.
        holder.featureIcons.removeAllViews();
        
        // Set the feature icons
        final Features features = work.features;
        // Null features or a zero feature count add no icons. Otherwise each set flag adds one
        // icon in a fixed order: motion, pano, parallax, sound, spread.
        if (features != null && features.numberOfFeatures() > 0)
        {
            // All icons share this one params object, with an end margin from series_work_margin
            // truncated to whole pixels by the int cast.
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            
            int marginValue = (int)context.getResources().getDimension(R.dimen.series_work_margin);
            imageParams.setMarginEnd(marginValue);

            if (work.features.motion)
            {
                addFeatureIcon(R.drawable.feature_motion, holder, imageParams);
            }

            if (work.features.pano)
            {
                addFeatureIcon(R.drawable.feature_pano, holder, imageParams);
            }

            if (work.features.parallax)
            {
                addFeatureIcon(R.drawable.feature_parallax, holder, imageParams);
            }

            if (work.features.sound)
            {
                addFeatureIcon(R.drawable.feature_sound, holder, imageParams);
            }

            if (work.features.spread)
            {
                addFeatureIcon(R.drawable.feature_spread, holder, imageParams);
            }
        }

        // A reused row hides the label and badge of the work it showed before.
        holder.subscriptionView.setVisibility(View.GONE);
        holder.badgeView.setVisibility(View.GONE);
        // The label needs subscriptions enabled app-wide and at least one subscription on the
        // work; its text is the app-wide subscription name.
        if (Application.settings.isSubscriptionEnabled() && !work.subscriptions.isEmpty())
        {
            final String subscription = Application.settings.getSubscriptionName();
            holder.subscriptionView.setText(subscription);
            holder.subscriptionView.setVisibility(View.VISIBLE);
        }
        
        // If the work has a badge, it needs to be shown.
        String badge = work.badge;
        if (!TextUtils.isEmpty(badge))
        {
            holder.badgeView.setText(badge);
            holder.badgeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds one ImageView to the row's strip, using the drawable as its background rather than its
     * image and reusing the params passed in.
     */
    private void addFeatureIcon(int backgroundId, WorkListHolder holder, LinearLayout.LayoutParams imageParams)
    {
        ImageView featureView = new ImageView(context);
        featureView.setBackgroundResource(backgroundId);
        featureView.setLayoutParams(imageParams);

        holder.featureIcons.addView(featureView);
    }
}
