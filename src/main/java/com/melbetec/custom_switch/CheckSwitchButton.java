/*
 * Adds nothing to CheckBox, so layouts can name this type and still get the standard checked
 * state.
 */
package com.melbetec.custom_switch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * An on/off switch: a CheckBox, checked meaning on.
 */
public class CheckSwitchButton extends CheckBox {
	public CheckSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
