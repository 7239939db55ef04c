/*
 * Declares a boolean getter and a same-named setter overload for a divider flag.
 */
package com.velritix.ane.AirTWShare.commonlib.widget;

public interface Dividable
{
    public boolean hasDivider();
    public void hasDivider( boolean flag );
}
