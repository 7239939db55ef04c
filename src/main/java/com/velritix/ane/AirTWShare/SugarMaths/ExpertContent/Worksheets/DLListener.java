/*
 * Callbacks a host activity implements so the worksheet list fragments can report a chosen class,
 * subject or chapter, ask for a new worksheet, and read the student id.
 */
package com.velritix.ane.AirTWShare.SugarMaths.ExpertContent.Worksheets;

import com.velritix.ane.AirTWShare.SugarMaths.Models.JDLChapter;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JDLClass;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JDLSubject;

public interface DLListener
{
    void onClassSelected(JDLClass cls);
    void onSubjectSelected(JDLSubject subject);
    void onChapterSelected(JDLChapter chapter);

    void onClickNewWorksheet();

    int getStudentId();
}
