package com.cyrelor.base.fragments;

/**
 * Hears what happens to a fragment shown over a screen.
 */
public interface FragmentListener {
    /** The fragment is done and its host may remove it. */
    void onDismissed();

    void onCreated();

    void onShown();

    void onHidden();
}
