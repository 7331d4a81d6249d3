/*
 * Spinner that, after a tap or after restored state is laid out, uses reflection to reach the
 * platform popup dialog and make its window fullscreen. Failures of that path are logged and
 * otherwise ignored.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Spinner;

import com.mobile.bizo.common.Log;

import java.lang.reflect.Field;

public class OptionsSpinner extends Spinner {

	public OptionsSpinner(Context context) {
		super(context);
	}

	public OptionsSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OptionsSpinner(Context context, int mode) {
		super(context, mode);
	}

	public OptionsSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public OptionsSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		// The fix is deferred to the next global layout pass after the restore and runs only once.
		ViewTreeObserver observer = getViewTreeObserver();
		if (observer != null) {
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					preventDropdownCutting();
					ViewTreeObserver observer = getViewTreeObserver();
					if (observer != null) {
						// Removing the listener stops the reflective call from repeating on every
						// later layout.
						observer.removeOnGlobalLayoutListener(this);
					}
				}
			});
		}
	}

	@Override
	public boolean performClick() {
		boolean b = super.performClick();
		// Runs after the super call so the popup opened by the tap exists before its window is
		// changed; the click result is passed through unchanged.
		preventDropdownCutting();
		return b;
	}

	// Makes the dropdown dialog fullscreen so its top part is not cut off
	public void preventDropdownCutting() {
	    try {
	        // Reads the Spinner's private popup field, then that popup's own private dialog field;
	        // the second lookup only matches the dialog-mode popup class, so any other popup
	        // throws and lands in the catch.
	        Field fieldMPopup = Spinner.class.getDeclaredField("mPopup");
	        fieldMPopup.setAccessible(true);
	        Object objMPopup = fieldMPopup.get(this);

	        Field fieldMPopup2 = Class.forName("android.widget.Spinner$DialogPopup").getDeclaredField("mPopup");
	        fieldMPopup2.setAccessible(true);
	        Object objMPopup2 = fieldMPopup2.get(objMPopup);
	        
	        ((AlertDialog) objMPopup2).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Throwable t) {
	        // Any reflection, cast or null failure is swallowed with a warning, so the spinner
	        // still works without the fullscreen flag.
	        Log.w("OptionsSpinner", "preventCuttingDropdownDialogTopPart failed");
        }
	}
}
