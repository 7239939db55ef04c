package com.velritix.ane.AirTWShare.SugarMaths.Listeners;

import com.velritix.ane.AirTWShare.Models.JExamItem;
import com.velritix.ane.AirTWShare.SugarMaths.Models.JExamReminder;

import java.util.List;

/**
 * Implemented by the activity hosting the upcoming and finished exams tabs. It owns the fetched
 * exams and reminder types and talks to the server for the reminders.
 */
public interface ExamsListener
{
    List<JExamItem> getUpcomingExamsData();
    List<JExamItem> getFinishedExamsData();
    List<JExamReminder> getReminderTypes();

    int getStudentId();

    void sendReminderToServer(int exam_id, int reminder_id);
    void deleteReminderFromServer(int exam_id, int reminder_id);
}
