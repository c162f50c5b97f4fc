package com.miverel.pti.common;

/**
 * Index of the current slot in a ring buffer of bufferSize slots.
 */
public class RotatingBufferIndex {

    private int bufferSize;
    private int current;

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public int current() {
        return current;
    }

    /**
     * Moves to the next slot, back to 0 after the last one.
     */
    public void increment() {
        current = (current + 1) % bufferSize;
    }

    /**
     * The slot 'shift' away from the current one, negative for older samples. Any shift wraps, even
     * one larger than the buffer: with 10 slots and current 2, -3 gives 9 and -23 gives 9 too.
     */
    public int shiftedIndex(int shift) {
        return Math.floorMod(current + shift, bufferSize);
    }
}
