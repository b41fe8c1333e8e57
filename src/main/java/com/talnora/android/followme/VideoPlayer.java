/*
 * Shows one full-screen VideoView that plays the URI carried as the launching intent's data, with
 * a MediaController for pause and seeking; playback starts as soon as the activity is created.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/** Plays the video file named by the intent's data (a downloaded handout) full screen. */
public class VideoPlayer extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView video = new VideoView(this);
		setContentView(video);
		video.setMediaController(new MediaController(this));
		video.setVideoURI(getIntent().getData());
		video.start();
	}
}
