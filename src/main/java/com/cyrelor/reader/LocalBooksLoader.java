/*
 * Builds sections from the works DownloadManager reports as downloaded, choosing
 * CollectionBuilder.buildCloudCollection when a network is active and
 * CollectionBuilder.buildSections otherwise, both with the given sort type.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrelor.base.assets.DownloadManager;
import com.cyrelor.base.loaders.BaseAsyncLoader;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Work;

import java.util.LinkedList;

/**
 * This loads the books which have been downloaded to the user's Device. How they are grouped
 * depends on whether there is network connectivity.
 */
public class LocalBooksLoader extends BaseAsyncLoader<SectionLayouts.Sections> {

    private int sortType;

    public LocalBooksLoader(Context context, int sortType) {
        super(context);
        this.sortType = sortType;
    }

    @Override
    public SectionLayouts.Sections loadInBackground() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null active network counts as offline; a network that is still connecting already
        // counts as connected.
        boolean hasConnection = (ni != null && ni.isConnectedOrConnecting());
        DownloadManager dm = DownloadManager.getInstance();
        LinkedList<Work> downloadedWorks = dm.getDownloadedWorks();
        Collection collection;
        if (hasConnection) {
            collection = CollectionBuilder.buildCloudCollection(downloadedWorks, getContext(), sortType);
        } else {
            collection = CollectionBuilder.buildSections(downloadedWorks, getContext(), sortType);
        }

        // Both branches pass through the same SectionLayouts wrapper the cloud loader uses, so the
        // fragments read one result type.
        return SectionLayouts.buildSections(collection, true);
    }
}
