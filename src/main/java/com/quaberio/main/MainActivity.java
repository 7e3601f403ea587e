/*
 * Shows the splash logo on its background color as the whole screen and, unless MyAudioService
 * reports media playing, points that service's static URL at the stream_url resource and starts
 * the service with the audio-stream action.
 */
package com.quaberio.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.quaberio.data.SharedData;
import com.quaberio.ebsfm.R;
import com.quaberio.service.MyAudioService;

public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView loSplash = new ImageView(this);
		loSplash.setImageResource(SharedData.SPLASH_LOGO);
		loSplash.setBackgroundColor(SharedData.SPLASH_BG_COLOR);
		setContentView(loSplash);

		// The stream is started once; a running or loading stream is left as it is.
		if (!MyAudioService.isMediaPlaying()) {
			// The address is set in the static field before startService, since the intent itself
			// carries only the action.
			MyAudioService.URL = getString(R.string.stream_url);
			Log.e(TAG, "start stream " + MyAudioService.URL);
			Intent lobj_intent = new Intent(this, MyAudioService.class);
			lobj_intent.setAction(SharedData.AUDIO_STREAM_ACTION);
			startService(lobj_intent);
		}
	}
}
