package com.mobile.bizo.widget;

/**
 * Buttons of one dialog that share one fitted text size (see {@link TextFitHelper}).
 */
public class ButtonsAggregator extends TextFitHelper {

	public void addButtons(TextFitButton... buttons) {
		fitTogether(buttons);
	}
}
