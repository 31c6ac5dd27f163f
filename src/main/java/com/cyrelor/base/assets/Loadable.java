package com.cyrelor.base.assets;

import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.elements.SoundPlayer;
import com.cyrelor.base.layout.PageLayout;
import com.cyrelor.base.sequence.SequencePlayer;

import java.util.LinkedList;

/**
 * Read-only view of content being loaded: lifecycle flags, error, progress text and the players
 * and views it produced.
 */
public interface Loadable {
    boolean isStarted();

    boolean isDone();

    boolean isCancelled();

    Throwable getError();

    String getName();

    LinkedList<String> getPageIds();

    String getStatusText();

    PageLayout.Size getProgressInfo();

    SequencePlayer getContent();

    LinkedList<ContainerView> getContainers();

    LinkedList<SoundPlayer> getElements();

}
