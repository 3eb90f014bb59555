/*
 * Holds one search hit: its Latin and common names, a flag choosing which name a list row shows
 * first, and a list of attributes.
 */
package org.galrefen.agps21;

import java.util.ArrayList;

public class SearchResults {

    private String latinName = "";
    private String commonName = "";
    /**
     * When true, TreesListAdapter shows the common name on top and the Latin name below; when
     * false, the reverse.
     */
    private boolean mSortByCommon = false;
    /**
     * Stays null when the no-argument constructor is used.
     */
    private ArrayList<String> mAttributes;

    public SearchResults(){}

    public SearchResults (String latinName, String commonName, boolean sortByCommon, ArrayList<String> attributes){
        this.latinName = latinName;
        this.commonName = commonName;
        this.mSortByCommon = sortByCommon;
        this.mAttributes = attributes;
    }

    public boolean isSortByCommon() {
        return mSortByCommon;
    }

    public ArrayList<String> getAttributes() { return mAttributes; }

    public void setSortByCommon(boolean pSortByCommon){
        this.mSortByCommon = pSortByCommon;
    }

    public void setLatinName(String pLatinName) {
        latinName = pLatinName;
    }

    public String getLatinName() {
        return latinName;
    }

    public void setCommonName(String pCommonName) {
        commonName = pCommonName;
    }

    public String getCommonName() {
        return commonName;
    }
}
