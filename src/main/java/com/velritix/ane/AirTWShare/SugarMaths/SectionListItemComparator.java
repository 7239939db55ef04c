/*
 * Orders items by String.compareTo on their sort strings: case-sensitive, and it throws on a null
 * string.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

import java.util.Comparator;

public class SectionListItemComparator implements Comparator<SectionListItem> {
    @Override
    public int compare(SectionListItem i1, SectionListItem i2) {
        return i1.getSortString().compareTo(i2.getSortString());
    }
}
