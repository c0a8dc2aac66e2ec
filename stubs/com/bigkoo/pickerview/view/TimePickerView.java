// Stands in for Android-PickerView's TimePickerView: year, month and day wheels within a range.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.widget.DatePicker;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView extends BasePickerView {
    private final OnTimeSelectListener listener;
    private final DatePicker datePicker;

    public TimePickerView(Context context, int layoutRes, CustomListener customListener, boolean outSideCancelable,
                          OnTimeSelectListener listener, Calendar start, Calendar end, Calendar date) {
        super(context, layoutRes, customListener, outSideCancelable);
        this.listener = listener;
        // Only year, month and day wheels here, and the date returns at midnight; the library can
        // also show hour, minute and second wheels.
        datePicker = new DatePicker(context);
        datePicker.setCalendarViewShown(false);
        if (start != null) datePicker.setMinDate(start.getTimeInMillis());
        if (end != null) datePicker.setMaxDate(end.getTimeInMillis());
        Calendar c = date != null ? date : Calendar.getInstance();
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        wheels.addView(datePicker);
    }

    /** Hands the selected date to the listener. */
    public void returnData() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        listener.onTimeSelect(c.getTime(), root);
    }
}
