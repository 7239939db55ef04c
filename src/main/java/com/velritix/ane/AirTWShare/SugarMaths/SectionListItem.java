/*
 * Base for items grouped by a sort string; calculateSortString must store the string through
 * setSortString before any sorting or comparing.
 */
package com.velritix.ane.AirTWShare.SugarMaths;

public abstract class SectionListItem {
    private String sortString;
    public abstract int getUniqueId();

    public String getSortString() {
        return sortString;
    }

    public void setSortString(String sortString) {
        this.sortString = sortString;
    }

    public abstract void calculateSortString();
}
