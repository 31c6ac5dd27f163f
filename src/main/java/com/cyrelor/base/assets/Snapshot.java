/*
 * Describes a loaded script's page structure: its page order, maps to the previous and next pages,
 * per-page info and a FlagObserver per page, along with validity and an error. FlagObserver holds
 * a page's name and values and started and done flags, and it notifies its own observers whenever
 * either flag flips. It can also observe an AssetProvider ItemState, copying that item's ready
 * flag into done.
 */
package com.cyrelor.base.assets;

import com.cyrelor.base.script.PageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public interface Snapshot {
    String getScriptId();

    String getFirstPageId();

    String getLastPageId();

    ArrayList<String> getPageList();

    HashMap<String,String> getPreviousPages();

    HashMap<String,String> getNextPages();

    HashMap<String, FlagObserver> getPageFlags();

    HashMap<String, PageInfo> getPages();

    boolean isValid();

    Throwable getError();

    final class FlagObserver extends Observable implements Observer {

        public final String name;

        public final HashMap<String, String> values;

        private boolean started = false;

        private boolean done = false;

        public FlagObserver(String name, HashMap<String, String> values) {
            this.name = name;
            this.values = values;
        }

        public void setDone(boolean done) {
            if (this.done != done) {
                this.done = done;
                setChanged();
                notifyObservers();
            }
        }

        public void setStarted(boolean started) {
            if (this.started != started) {
                this.started = started;
                setChanged();
                notifyObservers();
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            if (o instanceof AssetProvider.ItemState) {
                final AssetProvider.ItemState state = (AssetProvider.ItemState) o;
                setDone(state.isReady());
                // Detaching after the first update means done reflects the item state when
                // observeItem delivers it right after registering; later changes to that ItemState
                // are not followed.
                o.deleteObserver(this);
            }
        }

        public boolean isDone() {
            return done;
        }

        public boolean isStarted() {
            return started;
        }
    }

}
