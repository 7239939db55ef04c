package com.velritix.ane.AirTWShare.SugarMaths.Listeners;

import com.velritix.ane.AirTWShare.Models.JPublisher;
import com.velritix.ane.AirTWShare.Models.JSMChapterEx1;

import java.util.List;

/**
 * Implemented by the schoolwork activities. Their chapter and publisher fragments read the
 * student, subject and chapter data from it and hand their actions back through it.
 */
public interface SchoolworkListener
{
    List<JSMChapterEx1> getAvailableData();
    List<JSMChapterEx1> getCompletedData();

    int getStudentId();
    String getStudentClass();
    int getStudentClassNo();
    String getSchoolId();
    int getSubjectId();
    String getSubjectName();
    int getBookId();

    /**
     * 0 steps back like the Back key; -1 pops every fragment off the back stack.
     */
    void setActiveTab(int index);

    /**
     * Asks the host to fetch the chapters again.
     */
    void postUpdateData();

    void onPublisherSelected(JPublisher publisher, int book_id, boolean chapterAddition);
    void onLearnChapter(JSMChapterEx1 chapter);
    void onCreateWorksheet(JSMChapterEx1 chapter);
}
