/*
 * Lesson-plan list page whose points belong to the "action" section.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.LessonPlan;

public class ActionFragment extends BaseLessonPlanFragment
{
	@Override
	public String getSection ()
	{
		return "action";
	}
}
