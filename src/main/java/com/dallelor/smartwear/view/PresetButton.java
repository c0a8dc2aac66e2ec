/*
 * A button that takes its preset index from its view id at construction and switches between a
 * selected and an unselected look, with selection also controlling whether it can be pressed. init
 * must run after the superclass constructor so the id has already been read from the attributes.
 */
package com.dallelor.smartwear.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.dallelor.smartwear.R;

/**
 * Maps the view id to a preset index when the view is constructed. Built without attributes, or
 * with an id not listed below, the index stays 0, the same as bt_preset_0.
 */
public class PresetButton extends AppCompatButton {

    /**
     * Only init writes this field, so changing the id after construction does not change the
     * preset.
     */
    private int mPreset;

    public PresetButton(Context context) {
        super(context);
        init();
    }

    public PresetButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PresetButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Selecting shows primary-coloured text on a white fill and disables the button so it cannot
     * be pressed again, except for preset 1. Deselecting restores the secondary text colour and
     * the preset drawable and re-enables the button.
     */
    public void selectButton(boolean select){
        setSelected(select);
        // preset 1 stays clickable while selected
        if (getPreset() != 1){
            setEnabled(!select);
        }
        if (select) {
            setTextColor(getResources().getColor(R.color.colorPrimary));
            setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            setTextColor(getResources().getColor(R.color.secondary_text));
            setBackground(getResources().getDrawable(R.drawable.flat_button_preset_background, null));
        }
    }

    public int getPreset(){
        return mPreset;
    }

    /**
     * getId() already holds the attribute id here because the super constructor ran first.
     */
    private void init(){
        switch (getId()) {
            case R.id.bt_preset_0:
                mPreset = 0;
                break;
            case R.id.bt_preset_1:
                mPreset = 1;
                break;
            case R.id.bt_preset_2:
                mPreset = 2;
                break;
            case R.id.bt_preset_3:
                mPreset = 3;
                break;
            case R.id.bt_preset_4:
                mPreset = 4;
                break;
            case R.id.bt_preset_5:
                mPreset = 5;
                break;
            case R.id.bt_preset_6:
                mPreset = 6;
                break;
        }
    }
}
