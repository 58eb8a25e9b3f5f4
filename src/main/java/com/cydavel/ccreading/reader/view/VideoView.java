package com.cydavel.ccreading.reader.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform VideoView, with a release that stops playback and frees the player.
 */
public class VideoView extends android.widget.VideoView {

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Frees the media player. With clearTarget playback stops for good; without it the player is only
	 * suspended and can resume.
	 */
	public void release(boolean clearTarget) {
		if (clearTarget) {
			stopPlayback();
		} else {
			suspend();
		}
	}
}
