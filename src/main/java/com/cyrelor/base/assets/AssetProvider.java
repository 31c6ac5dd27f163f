/*
 * Defines how an asset source reports the load status of content and opens its index and asset
 * streams, together with two observable status types. Status tracks an overall state, a progress
 * value, a ready flag and one ItemState per item id. ItemState notifies its observers as soon as
 * its ready flag flips, but the Status setters only mark the status changed. Items must be
 * registered with addItems before setItemReady is called for them. Once a status is COMPLETE,
 * every item counts as ready, and observers receive the shared complete ItemState instead of being
 * registered.
 */
package com.cyrelor.base.assets;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public interface AssetProvider {

    Status getStatus(String id);

    InputStream openIndex(String id) throws IOException;

    InputStream openAsset(String path, String name) throws IOException;

    final class ItemState extends Observable {

        /**
         * Shared ready item; its setter is package-private, so callers outside this package cannot
         * clear it.
         */
        public final static ItemState complete = new ItemState(true);

        private boolean ready;

        ItemState(boolean ready) {
            this.ready = ready;
        }

        void setReady(boolean ready) {
            if (this.ready != ready) {
                this.ready = ready;
                setChanged();
                notifyObservers();
            }
        }

        public boolean isReady() {
            return ready;
        }

    }

    final class Status extends Observable {

        /**
         * Shared finished status with progress 1.0 and an empty item map; isItemReady still
         * answers true for any id because its state is COMPLETE.
         */
        public final static Status complete = new Status(1.0f, true, State.COMPLETE);

        public enum State {
            INITIAL,
            STARTED,
            WORK,
            SCRIPT,
            PAGES,
            ASSETS,
            CANCELED,
            ERROR,
            COMPLETE
        }

        private State state = State.INITIAL;

        private float progress;

        private boolean ready;

        private HashMap<String, ItemState> itemStates = new HashMap<>();

        /**
         * Statuses built here start in INITIAL with no items.
         */
        Status(float progress, boolean ready) {
            this.progress = progress;
            this.ready = ready;
        }

        void setState(State state) {
            if (this.state != state) {
                this.state = state;
                // Only marks the status changed, here and in setReady and setProgress; observers
                // hear of it only on a later notifyObservers call.
                setChanged();
            }
        }

        public State getState() {
            return state;
        }

        public boolean isReady() {
            return ready;
        }

        void setReady(boolean ready) {
            if (this.ready != ready) {
                this.ready = ready;
                setChanged();
            }
        }

        private Status(float progress, boolean ready, State state) {
            this.state = state;
            this.progress = progress;
            this.ready = ready;
        }

        void setProgress(float progress) {
            if (this.progress != progress) {
                this.progress = progress;
                setChanged();
            }
        }

        public float getProgress() {
            return progress;
        }

        synchronized void addItems(final Set<String> items) {
            for (final String id : items) {
                // Ids that are already present keep their current ItemState, so adding {a, b}
                // after a is ready leaves a ready and adds b as not ready.
                if (!itemStates.containsKey(id)) {
                    itemStates.put(id, new ItemState(false));
                }
            }
        }

        synchronized void setItemReady(String id, boolean ready) {
            // The id must already have been registered by addItems; otherwise get returns null and
            // this call throws NullPointerException.
            itemStates.get(id).setReady(ready);
        }

        public boolean isItemReady(String id) {
            final ItemState state = itemStates.get(id);
            // COMPLETE overrides the per-item flags, so an unregistered id is ready then and not
            // ready in any other state.
            return (this.state == State.COMPLETE || (state != null && state.isReady()));
        }

        /**
         * The observer is registered before the current state is delivered, so it never misses the
         * value and may detach in that first update. When COMPLETE, the shared complete state is
         * sent and nothing is registered.
         */
        public synchronized void observeItem(String id, Observer observer) {
            if (state == State.COMPLETE) {
                observer.update(ItemState.complete, ItemState.complete);
                return;
            }
            if (observer == null) {
                return;
            }
            final ItemState itemState = itemStates.get(id);
            // Ids never passed to addItems get no callback at all, not even the current value.
            if (itemState == null) {
                return;
            }
            itemState.addObserver(observer);
            observer.update(itemState, itemState);
        }

        void setError(Throwable error) {
            setState(State.ERROR);
        }

    }

}
