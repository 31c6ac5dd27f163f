package com.cyrelor.base.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cyrelor.base.assets.AssetProvider;
import com.cyrelor.base.assets.Loadable;
import com.cyrelor.base.assets.Snapshot;
import com.cyrelor.base.content.BaseLoader;
import com.cyrelor.base.core.util.FileUtils;
import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.elements.SoundPlayer;
import com.cyrelor.base.layout.PageLayout;
import com.cyrelor.base.script.Container;
import com.cyrelor.base.script.ImageElement;
import com.cyrelor.base.script.PageInfo;
import com.cyrelor.base.script.SoundElement;
import com.cyrelor.base.sequence.SequencePlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Loads one page of a script and is its own result. On the worker thread it parses the page body,
 * decodes its images and copies each sound to a file of its own; on delivery, on the main thread,
 * it builds the views, the sound players and the sequence player with the sounds as targets.
 * <p>
 * It extends the raw BaseLoader, so the player can cast the loader it gets back by id.
 * <p>
 * The flags carry the page's display settings for RootView: isScalable() makes it scalable,
 * isStarted() (the loader's own) centres the page, and isLocked() locks it for key zoom and pan. A
 * motion book shows its pages locked at their own size; other works fit them into the view.
 */
public final class PageLoader extends BaseLoader implements Loadable {

    private final String pageId;
    private final Snapshot script;
    private final AssetProvider provider;
    private final boolean motionBook;

    private PageInfo info;
    private PageInfo.ParsedPage page;
    private final HashMap<String, Bitmap> images = new HashMap<>();
    private final LinkedList<File> soundFiles = new LinkedList<>();
    private SequencePlayer content;
    private LinkedList<ContainerView> containers;
    private LinkedList<SoundPlayer> elements;
    private Throwable error;

    public PageLoader(Context context, String pageId, Snapshot script, AssetProvider provider, boolean motionBook) {
        super(context);
        this.pageId = pageId;
        this.script = script;
        this.provider = provider;
        this.motionBook = motionBook;
    }

    /**
     * Any Throwable is logged and kept in error; the loader is returned either way.
     */
    @Override
    public Loadable loadInBackground() {
        try {
            soundFiles.clear();
            info = script.getPages().get(pageId);
            page = info.parsePage(info.scriptPath, provider);
            if (page == null) {
                throw new IOException("page not readable: " + pageId);
            }
            decodeImages(page.containers);
            for (SoundElement sound : page.sounds) {
                File file = File.createTempFile("sound", null, getContext().getCacheDir());
                try (InputStream in = provider.openAsset(info.scriptPath, sound.src)) {
                    FileUtils.copy(in, file);
                }
                soundFiles.add(file);
            }
            content = page.scene != null ? new SequencePlayer(page.scene) : SequencePlayer.instance;
        } catch (Throwable e) {
            Log.e("PageLoader", "page load failed: " + pageId, e);
            error = e;
        }
        return this;
    }

    private void decodeImages(LinkedList<Container> list) throws IOException {
        for (Container container : list) {
            if (container instanceof ImageElement) {
                String src = ((ImageElement) container).src;
                if (!src.isEmpty() && !images.containsKey(src)) {
                    try (InputStream in = provider.openAsset(info.scriptPath, src)) {
                        images.put(src, BitmapFactory.decodeStream(in));
                    }
                }
            }
            decodeImages(container.children);
        }
    }

    @Override
    public void deliverResult(Object data) {
        if (error == null && containers == null) {
            containers = new LinkedList<>();
            for (Container container : page.containers) {
                containers.add(new ContainerView(getContext(), pageId, container, images));
            }
            elements = new LinkedList<>();
            HashMap<String, Object> targets = new HashMap<>();
            for (int i = 0; i < page.sounds.size(); i++) {
                SoundPlayer player = new SoundPlayer(page.sounds.get(i), soundFiles.get(i));
                elements.add(player);
                targets.put(page.sounds.get(i).key, player);
            }
            content.setTargets(targets);
        }
        super.deliverResult(data);
    }

    @Override
    public boolean isLocked() {
        return motionBook;
    }

    @Override
    public boolean isScalable() {
        return !motionBook;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    /**
     * The page title in the device language, else the page id.
     */
    @Override
    public String getName() {
        String title = info != null ? info.title.get(Locale.getDefault().getLanguage()) : null;
        return title != null ? title : pageId;
    }

    /**
     * The script's page order; empty when the page chain is incomplete.
     */
    @Override
    public LinkedList<String> getPageIds() {
        return script.getPageList() != null ? new LinkedList<>(script.getPageList()) : new LinkedList<String>();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public PageLayout.Size getPageSize() {
        return page.size;
    }

    @Override
    public SequencePlayer getContent() {
        return content;
    }

    @Override
    public LinkedList<ContainerView> getContainers() {
        return containers;
    }

    @Override
    public LinkedList<SoundPlayer> getElements() {
        return elements;
    }
}
