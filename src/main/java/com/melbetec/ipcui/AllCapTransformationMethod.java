/*
 * ReplacementTransformationMethod maps each character of getOriginal to the character at the same
 * index in getReplacement, but only for display.
 */
package com.melbetec.ipcui;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows a-z as A-Z; the text itself is unchanged.
 */
public class AllCapTransformationMethod extends ReplacementTransformationMethod {
	/**
	 * Both arrays must stay the same length and in matching order, because index n of LOWER
	 * becomes index n of UPPER.
	 */
	private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
	private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	@Override
	protected char[] getOriginal() {
		return LOWER;
	}

	@Override
	protected char[] getReplacement() {
		return UPPER;
	}
}
