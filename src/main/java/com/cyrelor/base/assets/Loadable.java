package com.cyrelor.base.assets;

import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.elements.SoundPlayer;
import com.cyrelor.base.layout.PageLayout;
import com.cyrelor.base.sequence.SequencePlayer;

import java.util.LinkedList;

/**
 * Read-only view of content being loaded: display flags, error, page id and size, and the players
 * and views it produced.
 */
public interface Loadable {
    boolean isStarted();

    boolean isLocked();

    boolean isScalable();

    Throwable getError();

    String getName();

    LinkedList<String> getPageIds();

    String getPageId();

    PageLayout.Size getPageSize();

    SequencePlayer getContent();

    LinkedList<ContainerView> getContainers();

    LinkedList<SoundPlayer> getElements();

}
