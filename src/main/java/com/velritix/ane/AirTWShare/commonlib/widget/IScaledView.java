/*
 * Defines three integer scale-mode constants and a setter and getter through which an implementing
 * view records one of them.
 */
package com.velritix.ane.AirTWShare.commonlib.widget;

/**
 * 画面の回転に追従した対応を可能とするためのインターフェース
 */
public interface IScaledView {
    /**
     * 横幅に合わせて縦幅を拡縮する
     */
    public static final int SCALE_MODE_KEEP_ASPECT = 0;
    /**
     * 横幅と縦幅が異なってもそのまま拡縮する
     */
    public static final int SCALE_MODE_STRETCH_TO_FIT = 1;
    public static final int SCALE_MODE_CROP = 2;

    /**
     * Nothing here limits mode to the three constants above.
     */
    void setScaleMode(int mode);

    int getScaleMode();
}
