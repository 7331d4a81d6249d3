package com.mobile.bizo.widget;

/**
 * Buttons that share one fitted text size (see {@link TextFitHelper}).
 */
public class TextFitButtonGroup extends TextFitHelper {

	/**
	 * Registers the buttons to the group (callers naming it register mean this).
	 */
	public void addButtons(TextFitButton... buttons) {
		fitTogether(buttons);
	}
}
