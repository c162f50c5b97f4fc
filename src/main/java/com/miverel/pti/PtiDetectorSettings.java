package com.miverel.pti;

/**
 * Base of the detectors' settings. Subclasses compare their own fields after super.equals, which
 * is true only for an object of the very same class, so their cast is safe.
 */
public abstract class PtiDetectorSettings {

    @Override
    public boolean equals(Object object) {
        return object != null && object.getClass() == getClass();
    }

    /**
     * Subclasses do not override it, so it depends on the class only, which keeps it consistent
     * with their equals.
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    public abstract boolean areValid();
}
