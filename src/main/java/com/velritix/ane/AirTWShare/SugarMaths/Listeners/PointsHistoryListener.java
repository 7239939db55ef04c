package com.velritix.ane.AirTWShare.SugarMaths.Listeners;

import com.velritix.ane.AirTWShare.Models.JTeacherPointsPurchased;
import com.velritix.ane.AirTWShare.Models.JTeacherPointsUsed;

import java.util.List;

/**
 * Implemented by the activity hosting the points history tabs, which owns the fetched history.
 * A null list means the history has not been loaded yet.
 */
public interface PointsHistoryListener
{
    List<JTeacherPointsPurchased> getPointsPurchased();
    List<JTeacherPointsUsed> getPointsUsed();

    void refreshData();
}
