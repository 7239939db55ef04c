package com.velritix.ane.AirTWShare.SugarMaths.Listeners;

import com.velritix.ane.AirTWShare.SugarMaths.Models.JECSubject;

/**
 * Implemented by the activity hosting ECSubjectsFragment and ECSelectSubjectsFragment.
 */
public interface ECSubjectsListener {

    void onSubjectsSelected(String class_idArr, String subject_idArr, int board_id);

    void onClickedSubject(JECSubject clicked_subject);

    void onClickEditCourse();
}
