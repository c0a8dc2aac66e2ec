// Stands in for Android-PickerView's TimePickerBuilder (not served by any registry). Labels, visible
// rows, text size, line spacing and dialog style are accepted; the wheels keep the platform's look.
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

/**
 * Collects the picker's settings in fields; build passes the layout, custom listener,
 * outside-cancel flag, select listener, range bounds and initial date to the TimePickerView
 * constructor, and any Calendar left unset goes as null.
 */
public class TimePickerBuilder {
    private final Context context;
    private final OnTimeSelectListener listener;
    private int layoutRes;
    private CustomListener customListener;
    private boolean outSideCancelable = true;
    private Calendar start, end, date;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public TimePickerBuilder setRangDate(Calendar start, Calendar end) {
        this.start = start;
        this.end = end;
        return this;
    }

    public TimePickerBuilder setDate(Calendar date) {
        this.date = date;
        return this;
    }

    public TimePickerBuilder setLayoutRes(int res, CustomListener customListener) {
        this.layoutRes = res;
        this.customListener = customListener;
        return this;
    }

    public TimePickerBuilder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
        return this;
    }

    public TimePickerBuilder setItemVisibleCount(int count) {
        return this;
    }

    public TimePickerBuilder setLineSpacingMultiplier(float multiplier) {
        return this;
    }

    public TimePickerBuilder isDialog(boolean isDialog) {
        return this;
    }

    public TimePickerBuilder setOutSideCancelable(boolean cancelable) {
        this.outSideCancelable = cancelable;
        return this;
    }

    public TimePickerBuilder setContentTextSize(int size) {
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(context, layoutRes, customListener, outSideCancelable, listener, start, end, date);
    }
}
