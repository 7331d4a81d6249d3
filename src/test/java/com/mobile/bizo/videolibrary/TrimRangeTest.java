/*
 * Checks that dragging the trim thumbs of the frame chooser on a 4000 ms clip moves its range, and
 * that pushing the start thumb into the end leaves a minimum gap and shows a hint toast.
 */
package com.mobile.bizo.videolibrary;

import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.fastmotion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrimRangeTest {

	@Test
	public void trimChangesRangeAndRefusesUnderMinimum() throws Exception {
		Host.prepare();
		FrameChooser editor = EditFlow.editor(EditFlow.pickSimple(EditFlow.video(4)));
		assertEquals(0, editor.startTimeMs);
		assertEquals(4000, editor.endTimeMs);

		EditFlow.drag(editor, 4000, 2500);
		assertEquals(2500, editor.endTimeMs, 25);
		// A drag that leaves more than the minimum span must not raise any toast.
		assertNull(ShadowToast.getTextOfLatestToast());

		// The start thumb pushed onto the end stops 950 ms before it, and the hint shows.
		EditFlow.drag(editor, 0, 4000);
		assertEquals(950, editor.endTimeMs - editor.startTimeMs, 25);
		// The 25 ms delta above would also accept a 925 ms gap, so this check keeps the span from
		// ever falling under 950.
		assertTrue(editor.endTimeMs - editor.startTimeMs >= 950);
		assertEquals(editor.getString(R.string.min_trim_step_hint), ShadowToast.getTextOfLatestToast());
	}
}
