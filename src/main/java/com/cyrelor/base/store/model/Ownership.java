package com.cyrelor.base.store.model;

/**
 * Whether the signed-in user owns an item, as the backend's purchases say.
 */
public class Ownership {
    private final boolean owned;

    public Ownership(boolean owned) {
        this.owned = owned;
    }

    public boolean isOwned() {
        return owned;
    }
}
