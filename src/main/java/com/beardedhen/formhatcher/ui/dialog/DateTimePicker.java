/*
 * Builds and shows a fresh dialog on each call to show, set up from the stored calendar and the
 * picker type. The type decides which containers are visible. It also decides which calendar
 * fields Set copies from the pickers into a clone of the stored calendar; the other fields keep
 * their stored values. Every way of closing, whether Set, Clear, Cancel or back, ends in the
 * listener's refresh.
 */
package com.beardedhen.formhatcher.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.form.component.DateTimeField;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog to pick a date, a time or both (layout date_time_picker_dialog). Set hands the chosen
 * date to the listener, Clear hands it null, Cancel just closes.
 */
public class DateTimePicker {

    public interface DateTimePickerListener {
        /** The chosen date, or null when cleared. */
        void setDate(Date date);
        /** Called when the dialog closes. */
        void refresh();
    }

    public enum DateTimePickerType {
        DATE, TIME, DATE_AND_TIME, DATE_DAY_MONTH_ONLY, DATE_MONTH_YEAR_ONLY;

        public boolean hasTime() {
            return this == TIME || this == DATE_AND_TIME;
        }
    }

    private final Context context;
    private final DateTimePickerListener listener;
    private final DateTimePickerType type;
    private boolean timeIn24HourFormat;
    /**
     * Defaults to now. setDate stores a copy, so later changes to the caller's calendar do not
     * reach the dialog.
     */
    private Calendar calendar = Calendar.getInstance();

    public DateTimePicker(Context context, DateTimePickerListener listener, DateTimePickerType type) {
        this.context = context;
        this.listener = listener;
        this.type = type;
    }

    public void setTimeIn24HourFormat(boolean timeIn24HourFormat) {
        this.timeIn24HourFormat = timeIn24HourFormat;
    }

    public void setDate(Calendar calendar) {
        this.calendar = (Calendar) calendar.clone();
    }

    public void show() {
        final Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.date_time_picker_dialog);

        final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.date_picker);
        final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.time_picker);

        boolean hasDate = type != DateTimePickerType.TIME;
        dialog.findViewById(R.id.date_container).setVisibility(hasDate ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.time_container).setVisibility(type.hasTime() ? View.VISIBLE : View.GONE);

        // The day-and-month type always shows and returns the fixed base year from DateTimeField,
        // whatever year the stored calendar holds, so the hidden year stays constant.
        int year = type == DateTimePickerType.DATE_DAY_MONTH_ONLY ? DateTimeField.DAY_MONTH_ONLY_BASE_YEAR : calendar.get(Calendar.YEAR);
        datePicker.init(year, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
        if (type == DateTimePickerType.DATE_DAY_MONTH_ONLY) {
            // Hiding relies on the platform's internal spinner ids; if an id is not found, the
            // picker simply keeps showing that part.
            hidePickerPart(datePicker, "year");
        } else if (type == DateTimePickerType.DATE_MONTH_YEAR_ONLY) {
            hidePickerPart(datePicker, "day");
        }

        // The time picker is filled even when its container is hidden; Set reads it only for TIME
        // and DATE_AND_TIME.
        timePicker.setIs24HourView(timeIn24HourFormat);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        dialog.findViewById(R.id.date_time_picker_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is cleared first so a value still being typed into a spinner is committed
                // before the pickers are read.
                datePicker.clearFocus();
                timePicker.clearFocus();
                Calendar chosen = (Calendar) calendar.clone();
                if (type != DateTimePickerType.TIME) {
                    // Month-and-year picks always land on day 1. For example, March in the picker
                    // gives the 1st of March at the stored calendar's time of day.
                    int day = type == DateTimePickerType.DATE_MONTH_YEAR_ONLY ? 1 : datePicker.getDayOfMonth();
                    int year = type == DateTimePickerType.DATE_DAY_MONTH_ONLY ? DateTimeField.DAY_MONTH_ONLY_BASE_YEAR : datePicker.getYear();
                    chosen.set(year, datePicker.getMonth(), day);
                }
                if (type.hasTime()) {
                    chosen.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    chosen.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                    // Seconds and milliseconds are zeroed only when a time is picked; date-only
                    // types keep whatever the stored calendar had.
                    chosen.set(Calendar.SECOND, 0);
                    chosen.set(Calendar.MILLISECOND, 0);
                }
                dialog.dismiss();
                listener.setDate(chosen.getTime());
            }
        });
        dialog.findViewById(R.id.date_time_picker_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.setDate(null);
            }
        });
        dialog.findViewById(R.id.date_time_picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.refresh();
            }
        });
        dialog.show();
    }

    /** Hides the day or year spinner of the date picker. */
    private static void hidePickerPart(DatePicker datePicker, String name) {
        // getIdentifier returns 0 when the system has no id of that name.
        int id = Resources.getSystem().getIdentifier(name, "id", "android");
        View part = id != 0 ? datePicker.findViewById(id) : null;
        if (part != null) {
            part.setVisibility(View.GONE);
        }
    }
}
