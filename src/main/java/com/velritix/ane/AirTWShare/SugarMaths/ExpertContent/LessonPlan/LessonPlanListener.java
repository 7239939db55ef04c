/*
 * Declares the callbacks that lesson-plan section fragments use to read their host's student and
 * chapter ids and point lists, report added or edited points, and request submission.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.LessonPlan;

import com.velritix.ane.AirTWShare.SugarMaths.Models.JLPPoint;

import java.util.List;

// Interface for the LessonPlanActivity
public interface LessonPlanListener {

    public int getStudentId();

    public int getChapterId();

    public List<JLPPoint> getData(String section);

    public void onPointAdded(String section, JLPPoint point);

    public void onPointUpdated(String section, int position, String text);

    public void onClickedSubmit();
}
