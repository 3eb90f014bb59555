package org.galrefen.agps21;

import android.net.Uri;

/**
 * Addresses shared by EventsProvider and its callers.
 */
public final class Constants {

	/** The species table of EventsProvider. */
	public static final Uri CONTENT_URI = Uri.parse("content://org.galrefen.agps21b/species");
}
