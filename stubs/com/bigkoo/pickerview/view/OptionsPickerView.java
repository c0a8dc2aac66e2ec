// Stands in for Android-PickerView's OptionsPickerView: one to three wheels of list items.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    private final OnOptionsSelectListener listener;
    private final int selectOption;
    private final NumberPicker[] pickers = new NumberPicker[3];

    public OptionsPickerView(Context context, int layoutRes, CustomListener customListener, boolean outSideCancelable,
                             OnOptionsSelectListener listener, int selectOption) {
        super(context, layoutRes, customListener, outSideCancelable);
        this.listener = listener;
        this.selectOption = selectOption;
    }

    public void setPicker(List<T> items) {
        setNPicker(items, null, null);
    }

    /** Independent wheels; a null list means no wheel. */
    public void setNPicker(List<T> options1, List<T> options2, List<T> options3) {
        wheels.removeAllViews();
        List<?>[] lists = {options1, options2, options3};
        for (int i = 0; i < 3; i++) {
            pickers[i] = null;
            if (lists[i] == null || lists[i].isEmpty()) continue;
            String[] shown = new String[lists[i].size()];
            // Items show by String.valueOf, unlike the library, which uses getPickerViewText for
            // IPickerViewData items.
            for (int j = 0; j < shown.length; j++) shown[j] = String.valueOf(lists[i].get(j));
            NumberPicker picker = new NumberPicker(wheels.getContext());
            picker.setMinValue(0);
            picker.setMaxValue(shown.length - 1);
            picker.setDisplayedValues(shown);
            picker.setWrapSelectorWheel(false);
            // Only the first wheel gets a selected row here; the library's builder can select one
            // on each wheel.
            if (i == 0 && selectOption < shown.length) picker.setValue(selectOption);
            pickers[i] = picker;
            wheels.addView(picker);
        }
    }

    /** Hands the selected rows to the listener. */
    public void returnData() {
        listener.onOptionsSelect(value(0), value(1), value(2), root);
    }

    private int value(int i) {
        return pickers[i] == null ? 0 : pickers[i].getValue();
    }
}
