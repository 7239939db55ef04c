package com.velritix.ane.AirTWShare.SugarMaths.Listeners;

/**
 * Told how an assignment reminder request ended.
 */
public interface TaskReminderListener
{
    /**
     * @param studentIdArray the comma-separated student ids the reminder was sent for
     */
    void onReminderSent(String studentIdArray);

    void onReminderError(String errorMessage);
}
