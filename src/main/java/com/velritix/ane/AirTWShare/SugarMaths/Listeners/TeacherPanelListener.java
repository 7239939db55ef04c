package com.velritix.ane.AirTWShare.SugarMaths.Listeners;

/**
 * Implemented by the activities hosting the teacher panel tabs. The fragments read the teacher and
 * student ids from it and share the students/tasks cache-dirty flags through it.
 */
public interface TeacherPanelListener
{
    String getTeacherId();
    String getTeacherAlphaNumericId();
    String getStudentAlphaNumericId();

    boolean isStudentsCacheDirty();
    void setStudentsCacheDirty(boolean dirty);

    boolean isTaskCacheDirty();
    void setTaskCacheDirty(boolean dirty);
}
