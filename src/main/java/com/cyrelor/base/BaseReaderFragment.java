package com.cyrelor.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.base.assets.DownloadManager;
import com.cyrelor.base.assets.Loadable;
import com.cyrelor.base.net.models.Work;

import java.io.IOException;

/**
 * The player for downloaded works. It shows the reader layout with its toolbar as the action bar,
 * reads the work's record once the first page has loaded (the share menu exists by then), and
 * reports every loaded page to onPageChanged.
 */
public abstract class BaseReaderFragment extends AbstractPlayerFragment {

    protected Work currentWork;
    protected Loadable page;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        downloadManager = DownloadManager.getInstance();
        View view = inflater.inflate(R.layout.fragment_reader, container, false);
        ((AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));
        bindViews(view, view.findViewById(R.id.settings_panel));
        return view;
    }

    protected abstract Intent getShareIntent();

    @Override
    protected Intent createShareIntent() {
        return getShareIntent();
    }

    @Override
    protected boolean hasAltNavigation() {
        return false;
    }

    /**
     * True when back was used up here; the reader itself does not use it.
     */
    protected boolean handleBackPressed() {
        return false;
    }

    /**
     * Every tap the player gets passes through onTap.
     */
    @Override
    public boolean handleTap(View v, MotionEvent event) {
        return onTap(v, event);
    }

    public boolean onTap(View v, MotionEvent event) {
        return super.handleTap(v, event);
    }

    protected boolean isLastPage() {
        return isOnLastPage();
    }

    /**
     * The change is reported after onLoadFinished returns, since it may add the end page and no
     * fragment can be added inside onLoadFinished.
     */
    @Override
    protected void onPageLoaded(final Loadable pageContent) {
        super.onPageLoaded(pageContent);
        getView().post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                if (currentWork == null) {
                    try {
                        onWorkLoadFinished(DownloadManager.getInstance().getWork(workId));
                    } catch (IOException e) {
                        Log.w("BaseReaderFragment", "no record for work " + workId, e);
                    }
                }
                onPageChanged(pageContent);
            }
        });
    }

    protected void onWorkLoadFinished(Work work) {
        currentWork = work;
    }

    protected void onPageChanged(Loadable page) {
        this.page = page;
    }
}
