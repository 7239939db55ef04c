/*
 * Lets an implementer expose a touch position as float x and y coordinates.
 */
package com.velritix.ane.AirTWShare.commonlib.widget;

public interface Touchable {
    public float touchX();

    public float touchY();
}
