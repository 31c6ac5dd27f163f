/*
 * RecyclerView adapter over a list of SkuItem that hands view creation and row binding to a
 * BillingController set through setRowBinder. setRowBinder must be called before the list is laid
 * out, because onCreateViewHolder and onBindViewHolder call the binder directly.
 */
package com.cyrelor.reader.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.cyrelor.reader.billing.BillingController;
import com.cyrelor.reader.billing.SkuViewHolder;
import com.cyrelor.reader.interfaces.SkuProvider;
import com.cyrelor.reader.models.SkuItem;

import java.util.List;

public class SkuListAdapter extends RecyclerView.Adapter<SkuViewHolder> implements SkuProvider
{
    private List<SkuItem> skus;
    private BillingController rowBinder;
    
    public void setRowBinder(BillingController rowBinder)
    {
        this.rowBinder = rowBinder;
    }
    
    @Override
    public int getItemViewType(int position)
    {
        // Every row reports view type 1, and this is the viewType the binder receives in
        // createViewHolder.
        return 1;
    }
    
    @Override
    public int getItemCount()
    {
        // A null list counts as empty, so the adapter can be attached before setSkus is ever
        // called.
        return (skus == null ? 0 : skus.size());
    }
    
    public void setSkus(List<SkuItem> skus)
    {
        this.skus = skus;
        notifyDataSetChanged();
    }
    
    @Override
    public SkuViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return rowBinder.createViewHolder(parent, viewType);
    }
    
    @Override
    public void onBindViewHolder(SkuViewHolder holder, int position)
    {
        rowBinder.bindViewHolder(getSku(position), holder);
    }
    
    @Override
    public SkuItem getSku(int position)
    {
        return skus == null ? null : skus.get(position);
    }
}
