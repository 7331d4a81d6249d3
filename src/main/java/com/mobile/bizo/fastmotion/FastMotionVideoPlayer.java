/*
 * Video player that drops all ad managers on devices the app flags as problematic and otherwise
 * uses the base player's list.
 */
package com.mobile.bizo.fastmotion;

import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.videolibrary.VideoPlayer;

import java.util.ArrayList;
import java.util.List;

public class FastMotionVideoPlayer extends VideoPlayer {
	
	@Override
	protected List<AbstractAdManager> createAdManagers() {
		if(((FastMotionApp)getVideoLibraryApp()).isProblematicDevice()) {
			return new ArrayList<AbstractAdManager>();
		}
		return super.createAdManagers();
	}

}
