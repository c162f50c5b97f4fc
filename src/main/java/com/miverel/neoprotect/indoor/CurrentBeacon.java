package com.miverel.neoprotect.indoor;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class to store current beacon position
 */
public class CurrentBeacon extends Beacon {

	public interface CurrentBeaconListener {
		void onLocationUpdated(String tagId);
	}

	private final List<CurrentBeaconListener> listeners = new ArrayList<>();

	/**
	 * Created lazily by getInstance() and dropped again by clear().
	 */
	private static CurrentBeacon currentBeacon;

	/**
	 * Add a new listener.
	 *
	 * @param listener The listener to add.
	 */
	public final void addListener(CurrentBeaconListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Remove a listener.
	 *
	 * @param listener The listener to remove.
	 */
	public final void removeListener(CurrentBeaconListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public static CurrentBeacon getInstance() {
		if (currentBeacon == null) {
			currentBeacon = new CurrentBeacon();
		}
		return currentBeacon;
	}

	@Override
	public void setUuid(String uuid) {
		// Listeners are told on every call, even when the UUID is unchanged.
		super.setUuid(uuid);

		synchronized (listeners) {
			for (CurrentBeaconListener listener : listeners)
				listener.onLocationUpdated(getTagId());
		}
    }


    /**
     * Format the TagID by reformatting the UUID given by the beacon.
     *
     * @return tagID in reformated string format.
     */
    public String getTagId() {
    	if (getUuid() != null) {
			String tagID;
			try {
				// Drops the first 9 characters: "XXXXXXXX-00120345" gives "B00120345". An exactly
				// 9-character UUID gives "B", and a shorter one gives "".
				tagID = "B" + getUuid().substring(9);
			} catch (IndexOutOfBoundsException e) {
				tagID = "";
			}
			return tagID;
		} else
    		return "";
    }

	public void clear() {
		// Only drops the shared reference. The next getInstance() builds a fresh instance without
		// the old listeners.
		currentBeacon = null;
	}
}
