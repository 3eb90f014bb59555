/*
 * Holds the string names of this app's custom database read and write permissions.
 */
package org.galrefen.agps21;

public final class Manifest
{
	public static final class permission
	{
		public static final String READ_DATABASE = "org.galrefen.agps21.READ_DATABASE";
		public static final String WRITE_DATABASE = "org.galrefen.agps21.WRITE_DATABASE";
	}
}
