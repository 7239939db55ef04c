package com.velritix.ane.AirTWShare.commonlib.widget;

/**
 * Interface for views which can keep a given aspect ratio
 */
public interface IAspectRatioView {
    /**
     * Set aspect ratio of this view
     * @param aspectRatio
     */
    void setAspectRatio(double aspectRatio);

    /**
     * Set aspect ratio of this view
     * @param widthRatio
     * @param heightRatio
     */
    void setAspectRatio(int widthRatio, int heightRatio);

    /**
     * Get aspect ratio of this view
     * @return
     */
    double getAspectRatio();
}
