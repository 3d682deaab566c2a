package com.elbelor.sdk.ui.view.drawable;

import java.io.InputStream;

/**
 * The SDK's built-in images (video player buttons, push popup frame and button), shipped as PNG
 * files beside this class on the class path: sdk_video_launch, sdk_video_getapp,
 * sdk_video_replay_small, sdk_video_play_small, sdk_video_pause_small, sdk_video_volume_on,
 * sdk_video_volume_off, sdk_video_fullscreen, sdk_video_fullscreen_exit, sdk_video_button.9
 * (nine-patch with its 1-px marker border), sdk_push_frame, sdk_button.
 */
public final class EmbededBitmapDrawableResources {
	private EmbededBitmapDrawableResources() {
	}

	/** The PNG stream of the named image, or null when there is no such image. */
	public static InputStream getImageStream(String name) {
		if (name == null) {
			return null;
		}
		return EmbededBitmapDrawableResources.class.getResourceAsStream(name + ".png");
	}
}
