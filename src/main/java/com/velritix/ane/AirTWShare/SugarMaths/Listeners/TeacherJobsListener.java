package com.velritix.ane.AirTWShare.SugarMaths.Listeners;

import com.velritix.ane.AirTWShare.SugarMaths.Models.JTeacherJob;

/**
 * Implemented by SMTeacherJobsActivity, the host of TeacherJobsFragment.
 */
public interface TeacherJobsListener {

    int getStudentId();

    void onClickedJobItem(JTeacherJob jobItem);
}
