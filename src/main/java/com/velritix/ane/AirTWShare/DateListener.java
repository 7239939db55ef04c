package com.velritix.ane.AirTWShare;

/**
 * Callback contract: the getters report a year, month and day, and onDatePicked receives a chosen
 * date.
 */
public interface DateListener {
    int getYear();
    int getMonth();
    int getDay();
    void onDatePicked(int year, int month, int day);
}
