/*
 * Checks that RotatingBufferIndex wraps offsets from the current slot into the buffer in both
 * directions.
 */
package com.miverel.pti.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RotatingBufferIndexTest {

    @Test
    public void indexesWrapForAnyShift() {
        RotatingBufferIndex index = new RotatingBufferIndex();
        index.setBufferSize(10);
        index.setCurrent(2);
        // (2 − 3) mod 10 gives 9.
        assertEquals(9, index.shiftedIndex(-3));
        // offsets beyond the buffer size, as AlgoFall2022Detector passes them
        assertEquals(9, index.shiftedIndex(-23));
        // (2 + 28) mod 10 gives 0.
        assertEquals(0, index.shiftedIndex(28));
        index.setCurrent(9);
        index.increment();
        assertEquals(0, index.current());
    }
}
