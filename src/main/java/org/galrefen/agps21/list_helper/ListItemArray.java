/*
 * Lets list entries say whether they are header rows.
 */
package org.galrefen.agps21.list_helper;

public interface ListItemArray {
    public boolean isHeaderRow();
}
