/*
 * Maps a one-based sound number to an Android raw resource id, giving -1 for any number outside
 * the table.
 */
package com.miverel.neoprotect.model;

import com.miverel.neoprotect.R;

public class RawSoundFiles {

    private static final int[] RAW_SOUND_FILES = {R.raw.alarm, R.raw.alerte, R.raw.buzzer, R.raw.incendie,
            R.raw.klaxon, R.raw.sirene, R.raw.sncf, R.raw.ville, R.raw.voiture,
            R.raw.barnes, R.raw.bipbip, R.raw.cloche, R.raw.course, R.raw.cycle,
            R.raw.event, R.raw.fire, R.raw.harpe, R.raw.hornet, R.raw.peal, R.raw.polaris, R.raw.space};

    public static int get(int numRawSoundFile) {
        // Valid numbers run from 1 to 21, the table length: get(1) returns the first entry,
        // get(21) the last, and get(0) or get(22) returns -1.
        return (numRawSoundFile > 0 && numRawSoundFile <= RAW_SOUND_FILES.length)
                ? RAW_SOUND_FILES[numRawSoundFile - 1]
                : -1;
    }
}
