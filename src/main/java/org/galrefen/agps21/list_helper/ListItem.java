/*
 * Plain list entry holding one line of text; it never reports itself as a header row.
 */
package org.galrefen.agps21.list_helper;

public class ListItem implements ListItemArray {
    public String listItemText;

    public ListItem(String text) {
        listItemText = text;
    }

    @Override
    public boolean isHeaderRow() {
        return false;
    }
}
