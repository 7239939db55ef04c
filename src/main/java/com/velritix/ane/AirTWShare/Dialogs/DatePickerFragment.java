/*
 * Wraps the platform date picker dialog in a fragment that opens on today or on a date passed to
 * its constructor, blocks dates after the current moment, and forwards the chosen date to the
 * hosting activity through DatePickerFragmentListener. onAttach takes that listener from the
 * activity and throws if the activity lacks the interface.
 */
package com.velritix.ane.AirTWShare.Dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    DatePickerFragmentListener mListener;
    /**
     * Initial picker date. The month is 0-based as in Calendar, so January is 0.
     */
    int year;
    int month;
    int day;

    public DatePickerFragment() {
        //Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        c.setTime(new Date());

        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Takes the initial date directly; monthOfYear must be 0-based to match DatePickerDialog.
     */
    @SuppressLint("ValidFragment")
    public DatePickerFragment(int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Create a new instance of DatePickerDialog and return it
        DatePickerDialog d = new DatePickerDialog(getActivity(), this, year, month, day);
        // Caps selectable dates at the moment the dialog is built, so no future date can be
        // chosen.
        d.getDatePicker().setMaxDate(new Date().getTime());
        return d;
    }

    @Override
    public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
        // Pass the chosen date on to the listener; the month stays 0-based
        if(mListener != null) {
            mListener.onDatePicked(this, view, year, monthOfYear, dayOfMonth);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (DatePickerFragmentListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DatePickerFragmentListener!");
        }
    }

    /**
     * Implemented by the host activity. It receives a 0-based month, and parent identifies which
     * fragment produced the date.
     */
    public interface DatePickerFragmentListener {
        public void onDatePicked(final DialogFragment parent, DatePicker view, int year, int month, int day);
    }
}
