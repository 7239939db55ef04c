package com.velritix.ane.AirTWShare.Dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Time picker that reports the chosen time to the host's TimePickerFragmentListener.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    TimePickerFragmentListener mListener;
    int hourOfDay;
    int minute;

    /**
     * Defaults to the current time.
     */
    public TimePickerFragment() {
        final Calendar c = Calendar.getInstance();
        c.setTime(new Date());

        hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
    }

    /**
     * hourOfDay is 0-23.
     */
    @SuppressLint("ValidFragment")
    public TimePickerFragment(int hourOfDay, int minute) {
        this.hourOfDay = hourOfDay;
        this.minute = minute;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hourOfDay, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Pass the chosen time on to the listener
        if(mListener != null) {
            mListener.onTimePicked(this, view, hourOfDay, minute);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement TimePickerFragmentListener, or attaching fails.
            mListener = (TimePickerFragmentListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TimePickerFragmentListener!");
        }
    }

    /**
     * Receives the time (hour 0-23), plus the fragment and picker that produced it.
     */
    public interface TimePickerFragmentListener {
        public void onTimePicked(final DialogFragment parent, TimePicker view, int hourOfDay, int minute);
    }
}
