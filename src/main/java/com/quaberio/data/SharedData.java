/*
 * Holds app-wide constants in static fields: the splash image and background color, a default
 * theme number, timing values for the music player screens, and the intent action strings the
 * audio service also declares.
 */
package com.quaberio.data;

import android.graphics.Color;

import com.quaberio.ebsfm.R;

public class SharedData {

    public static final int SPLASH_LOGO = R.drawable.logo_splash;
    public static final int SPLASH_BG_COLOR = Color.parseColor("#3d3838");
    public static final int DEFAULT_THEME = 5;
    public static final String YOUTUBE_DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";

    //////////////////////////////////////////    music player    //////////////////////////////////////////////
    //slide banner display time in ms
    public static final long AUTO_SLIDE_BANNER_TIME = 5000;
    //for auto update time in ms
    public static final long AUTO_UPDATE = 300000;

    //action keys
    public static final String STOP_ACTION = "panorama.STOP_ACTION";
    /**
     * These action strings and STOP_ACTION have the same values as MyAudioService's constants, so
     * intents built from either class reach the same handlers.
     */
    public static final String AUDIO_STREAM_ACTION = "panorama.AUDIO_STREAM";
    public static final String METADATA_ACTION = "panorama.METADATA";
    public static final String AUDIO_VOLUME_ACTION = "panorama.AUDIO_VOLUME_ACTION";
    //////////////////////////////////////////    music player    //////////////////////////////////////////////


}
