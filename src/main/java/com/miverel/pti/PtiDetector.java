package com.miverel.pti;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every detector: the settings it runs with, its listeners and whether it runs. Each
 * subclass has its own start(...), which compares new settings with the current ones.
 */
public abstract class PtiDetector<S extends PtiDetectorSettings, L> {

    /**
     * Settings of the last start, null before the first one.
     */
    protected S settings;
    /**
     * Also the lock taken while listeners are added or called.
     */
    protected final List<L> listeners = new ArrayList<>();
    protected boolean isRunning;

    public void addListener(L listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Must be callable when not running.
     */
    public abstract boolean stop();
}
