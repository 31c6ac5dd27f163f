/*
 * Plays an intro work in a player fragment with a skip button, and dismissing it tells the host
 * activity, which must implement DismissListener. Once the activity exists, a ScriptLoader reads
 * the work's script from the bundled asset provider and passes it to onScriptLoaded. Sharing
 * builds the send intent once, attaches an image copied from the bundled assets into the public
 * pictures folder when it can, and swaps a chooser into the intent field only while the base class
 * starts it.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.AbstractPlayerFragment;
import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.loaders.ScriptLoader;
import com.cyrelor.base.assets.BundledAssetProvider;
import com.cyrelor.base.assets.Snapshot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IntroFragment extends AbstractPlayerFragment {

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Built once by createShareIntent and reused; shareWork replaces it with a chooser only while
     * the base class starts the share.
     */
    private Intent shareIntent = null;

    private DismissListener dismissListener = null;

    /**
     * The hint is hidden before the listener is told, so it is gone whatever the host does next.
     */
    private void dismissAndNotify() {
        hideHint();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    protected void shareWork() {
        // The image is copied again on each share and overwrites the same file in the public
        // pictures folder.
        if (createShareIntent() != null) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(dir, "Storyreel.jpg");
            InputStream in = null;
            FileOutputStream out = null;
            try {
                byte[] block = new byte[4096];

                in = ((BundledAssetProvider)downloadManager).openShareImage(workId);
                out = new FileOutputStream(file);
                // Copies in 4096-byte blocks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(block)) != -1;) {
                    out.write(block, 0, n);
                }

                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            } catch (IOException e) {
                Log.e("IntroFragment", "share image copy failed", e);
                shareIntent.setType("text/plain");
            } finally {
                // Both streams are closed whether or not the copy succeeded, and errors while
                // closing are ignored.
                if (in != null) {
                    try { in.close(); } catch (IOException e) { }
                }
                if (out != null) {
                    try { out.close(); } catch (IOException e) { }
                }
            }
        }
        // The field holds the chooser wrapping the share intent only while super starts it.
        Resources res = getResources();
        Intent send = shareIntent;
        shareIntent = Intent.createChooser(send, res.getString(R.string.share_intro_choose_title));
        super.shareWork();
        // The plain send intent is put back, so the next share wraps it again instead of wrapping
        // the chooser.
        shareIntent = send;

        Analytics.getInstance().trackShare(workId, pageId, null);
    }

    @Override
    protected boolean hasAltNavigation() {
        // Asking for alternate navigation dismisses the intro as a side effect and always answers
        // true.
        dismissAndNotify();
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity hostActivity = getActivity();
        // The host activity must implement DismissListener, or this cast throws
        // ClassCastException.
        dismissListener = (DismissListener)hostActivity;
        LoaderManager manager = getLoaderManager();
        final BundledAssetProvider assets = BundledAssetProvider.getInstance();
        // Loader id 0 on this fragment's LoaderManager; an existing loader with that id is reused
        // rather than recreated.
        manager.initLoader(0, null, new LoaderManager.LoaderCallbacks<Snapshot>() {
            @Override
            public Loader<Snapshot> onCreateLoader(int id, Bundle args) {
                return new ScriptLoader(hostActivity, workId, assets);
            }
            @Override
            public void onLoadFinished(Loader<Snapshot> loader, Snapshot script) {
                onScriptLoaded(script);
            }
            @Override
            public void onLoaderReset(Loader<Snapshot> loader) {
            }
        });
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before bindViews, and shareWork relies on it being a BundledAssetProvider when it
        // casts it.
        downloadManager = BundledAssetProvider.getInstance();

        View view = inflater.inflate(R.layout.fragment_intro, container, false);

        Button skipButton = (Button)view.findViewById(R.id.skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAndNotify();
            }
        });

        super.bindViews(view, null);

        // Every touch on the root view goes to handleTap from the base class.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                    return handleTap(view, event);
            }
        });

        showHint();
        return view;
    }

    @Override
    protected Intent createShareIntent() {
        if (shareIntent == null) {
            // Without an activity nothing is built and null is returned, so a later call tries
            // again.
            if (null != getActivity()) {
                String name = Application.settings.getProperty("APP_NAME");
                // Falls back to a fixed name when the settings have no APP_NAME.
                if (name == null) {
                    name = "Storyreel";
                }

                Resources res = getResources();
                shareIntent = new Intent(Intent.ACTION_SEND);
                // With this flag, the receiving activity is cleared from the task when the task is
                // reset.
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(res.getString(R.string.share_intro_subject), name));
                shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(res.getString(R.string.share_intro_text), name));
            }
        }
        return shareIntent;
    }

    public static IntroFragment newInstance(String workId) {
        IntroFragment fragment = new IntroFragment();

        Bundle args = new Bundle();
        args.putString("workId", workId);
        fragment.setArguments(args);

        return fragment;
    }
}
