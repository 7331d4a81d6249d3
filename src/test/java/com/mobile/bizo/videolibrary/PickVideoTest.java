/*
 * Checks the path from picking a video to the simple editor. The pick returns the intent that
 * starts the slow-motion frame chooser. That intent carries a copy of the picked file, the clip's
 * duration and frame size, and a separately extracted, non-empty audio file.
 */
package com.mobile.bizo.videolibrary;

import android.content.Intent;

import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.slowmotion.SlowMotionFrameChooser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PickVideoTest {

	@Test
	public void pickedVideoIsCopiedAndOpensSimpleEditor() throws Exception {
		Host.prepare();
		// A 4-second clip; the extras below expect 4000 ms and a 160 by 120 frame.
		File video = EditFlow.video(4);
		Intent editor = EditFlow.pickSimple(video);
		assertEquals(SlowMotionFrameChooser.class.getName(), editor.getComponent().getClassName());
		File copy = new File(editor.getStringExtra("source_video_filepath"));
		// A different path with the same length shows that the editor is given a copy, not the
		// picked file itself.
		assertNotEquals(video, copy);
		assertEquals(video.length(), copy.length());
		assertEquals(4000, editor.getIntExtra("video_duration_ms", 0));
		assertEquals(160, editor.getIntExtra("video_width", 0));
		assertEquals(120, editor.getIntExtra("video_height", 0));
		assertTrue("audio extracted", new File(editor.getStringExtra("source_audio_filepath")).length() > 0);
	}
}
