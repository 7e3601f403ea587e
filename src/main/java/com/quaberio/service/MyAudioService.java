/*
 * Plays an internet radio stream from a background service that is driven by intents. A stream
 * action builds an ExoPlayer for the static URL, a volume action sets the music volume, and a stop
 * action tears playback down. Player state lives in static fields, and progress reaches listeners
 * as broadcasts on the stream action carrying extras such as SHOW_LOADING, SUCCESS, error, STOPPED
 * and COMPLETED. If ExoPlayer reports an error, a MediaPlayer is tried on the same URL. Once
 * either player is ready, a thread polls ShoutCast metadata every five seconds, and a call state
 * listener pauses playback around phone calls.
 */
package com.quaberio.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.quaberio.ebsfm.R;
import com.quaberio.main.MainActivity;
import com.quaberio.theme.ThemeManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import net.moraleboost.streamscraper.ScrapeException;
import net.moraleboost.streamscraper.Scraper;
import net.moraleboost.streamscraper.Stream;
import net.moraleboost.streamscraper.scraper.ShoutCastScraper;

/**
 * Implements the MediaPlayer callbacks only for the fallback player; ExoPlayer events arrive
 * through mExoPlayerEventListener instead.
 */
public class MyAudioService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	private static final String TAG = "MyAudioService";
	
	//Audio
	public static SimpleExoPlayer exoPlayer;
	/**
	 * Set only by doBackupWithMediaPlayer after an ExoPlayer error; initMediaPlayer and
	 * quicklyStopPlayer release it and set it to null.
	 */
	public static MediaPlayer mediaPlayer;
	/**
	 * The polling thread currently running, if any; it is stopped by setting its mIsStopped flag
	 * and dropping this reference.
	 */
	public static MetaDataDownloader mMetaDataDownloader=null;
	/**
	 * Written from the metadata thread and holds the last stream returned by the most recent
	 * successful scrape.
	 */
	public static Stream mLastStream;
	/**
	 * Callers must set this before sending AUDIO_STREAM_ACTION; both players and the scraper read
	 * it, and the scraper also needs it to parse as a URI.
	 */
	public static String URL;
	/**
	 * Holds one of the three PLAYER_ constants: LOADING in initMediaPlayer, PLAYING in onPrepared,
	 * and STOP on error or stop.
	 */
	public static int msPlayerMode = MyAudioService.PLAYER_STOP;
	private static Context msContext = null;
	/**
	 * Points at the newest instance; the phone listener calls stopPlayer through it, and onCreate
	 * uses it to unregister the previous instance's listener.
	 */
	private static MyAudioService msAudioService = null;

	//state 
	public static final int PLAYER_STOP = 0;
	public static final int PLAYER_LOADING = 1;
	public static final int PLAYER_PLAYING = 2;
	
	//incoming intent action
	public static final String STOP_ACTION = "panorama.STOP_ACTION";
	public static final String AUDIO_STREAM_ACTION = "panorama.AUDIO_STREAM";
	public static final String AUDIO_VOLUME_ACTION = "panorama.AUDIO_VOLUME_ACTION";
	
	//outgoing broadcast action
	public static final String METADATA_ACTION = "panorama.METADATA";
	
	//notification
	public final static int NOTIFICATION_ID = 234211213;
	/**
	 * Used by stopPlayer to cancel the notification that initMediaPlayer posts under the same
	 * NOTIFICATION_ID.
	 */
	NotificationManager notificationManager;
	
	//retry
	private final int RETRY_TIME = 10;
	/**
	 * Reset to zero when a stream request has no true retry extra and again whenever playback
	 * becomes ready.
	 */
	private int mCurrRetryTime=0;
	private final long DELAY_RETRY=5000;
	
	private Handler mHandler = new Handler();
	
	/**
	 * Returns true while loading as well as while playing, so a stream still buffering counts as
	 * playing.
	 */
	public static boolean isMediaPlaying(){
		Log.e(TAG, "@@@ isMediaPlaying mode="+msPlayerMode);
		return (msPlayerMode != PLAYER_STOP);
	}
	
	/**
	 * Creates the directory if it does not exist yet.
	 * @param lsPath
	 * @throws Exception
	 */
	public static void createDirectory(final String lsPath) throws Exception {
		// An existing path returns without error, even if it is a file; the exception is thrown
		// only when mkdirs fails to create the folder.
		File lofolder = new File(lsPath);

		if (!lofolder.exists()) {
			if (!lofolder.mkdirs()) {
				throw new Exception("Please insert sd card");
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "onCreate");
		msContext = this;
		// The listener of a destroyed instance stays registered until a new instance replaces it, so
		// a call that stopped playback can still restart it.
		if (msAudioService != null && msAudioService.telephonyManager != null) {
			msAudioService.telephonyManager.listen(msAudioService.phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		msAudioService = this;
		setPhoneListener();
        notificationManager = (NotificationManager) msContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent reaches this method when the system recreates a sticky service; in that
        // case nothing is started.
        if (intent != null && intent.getAction() != null) {
			String action = intent.getAction();

			Log.e(TAG, "onStartCommand " + action);

			if (action.equals(AUDIO_STREAM_ACTION)) {
				
				// A missing extra reads as false, so an ordinary start request, like the one the
				// phone listener sends, clears the retry count.
				boolean lbretry = intent.getBooleanExtra("retry", false);

				if (!lbretry){
					//clear retry count
					mCurrRetryTime = 0;
				}
				
				// If setup throws, the exception is only printed, and msPlayerMode keeps the
				// LOADING value that initMediaPlayer set first.
				try {
					initMediaPlayer();
				} catch (IllegalArgumentException e) {
					System.out.println(e);
					e.printStackTrace();
				} catch (IllegalStateException e) {
					System.out.println(e);
					e.printStackTrace();
				} catch (IOException e) {
					System.out.println(e);
					e.printStackTrace();
				}
			} else if (action.equals(AUDIO_VOLUME_ACTION)) {
				// The VOLUME extra must be an integer string; Integer.parseInt throws
				// NumberFormatException when it is null or not numeric.
				setVolume(intent.getStringExtra("VOLUME"));
			} else if (action.equals(STOP_ACTION)) {
				stopPlayer();
			}
        }

		// START_STICKY lets the system recreate the service after killing it, which is why a null
		// intent is handled above.
		return START_STICKY;
	}

    private void initMediaPlayer() throws IllegalArgumentException,
			IllegalStateException, IOException {

		Log.e(TAG, "initMediaPlayer "+URL);
		// The mode and the SHOW_LOADING broadcast come before the player is built, so the UI shows
		// loading during setup.
		msPlayerMode = PLAYER_LOADING;
		Intent intent = new Intent(AUDIO_STREAM_ACTION);
		intent.putExtra("SHOW_LOADING", true);
		sendBroadcast(intent);

		// The previous players are stopped and released before a new one is made, so two streams
		// never play from this path at once.
		if (exoPlayer != null) {
			exoPlayer.stop();
			exoPlayer.release();
			exoPlayer = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		exoPlayer = new SimpleExoPlayer.Builder(this).build();
		// The listener is attached before prepare so the move to READY, and any error, reach
		// onPrepared or the fallback.
		exoPlayer.addListener(mExoPlayerEventListener);
		DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
				Util.getUserAgent(this, this.getClass().getSimpleName()));
		ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
				.createMediaSource(Uri.parse(URL));
		// With playWhenReady set, audio starts as soon as the source is ready, and that READY
		// state triggers onPrepared through the listener.
		exoPlayer.prepare(mediaSource);
		exoPlayer.setPlayWhenReady(true);

		final Context context = msContext;
		Intent notificationIntent = new Intent(context, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The channel id is the app name string; on Android O and later a channel must exist
		// before notify, and creating one with an existing id only updates it.
		String CHANNEL_ID = getString(R.string.app_name);
		// Create the NotificationChannel
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.app_name);
			String description = "Best radio in Surabaya";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
			mChannel.setDescription(description);

			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(mChannel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(ThemeManager.getNotificationIcon()).setContentTitle(getString(R.string.app_name))
				.setContentText("Playing...").setTicker(ThemeManager.getStationName())
				.setContentIntent(contentIntent).setPriority(NotificationCompat.PRIORITY_DEFAULT);

		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
		// The notification is posted with notify rather than startForeground, under the id that
		// stopPlayer cancels.
		notificationManagerCompat.notify(NOTIFICATION_ID, builder.build());

	}


	private void doBackupWithMediaPlayer() {

		if (exoPlayer != null) {
			exoPlayer.stop();
			exoPlayer.release();
			exoPlayer = null;
		}

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try {
			Log.e(TAG, "!!!!!!!!!TRIED WITH MEDIA PLAYER URL="+URL);
			mediaPlayer.setDataSource(URL);
			mediaPlayer.setOnPreparedListener(this); // we wait for the callback to know when the file has loaded 
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.prepareAsync(); // asynchronous, DO NOT USE prepare() method, it freezes the screen UI interaction
			mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
					// info events are not handled
					return false;
				}
			});
		} catch (Exception e) {
			// Any failure while setting up the MediaPlayer is sent through onError, which sets
			// STOP and broadcasts the streaming error; mediaPlayer stays assigned.
			e.printStackTrace();
			// something went wrong
			onError(mediaPlayer, 0, 0);
		}
	}
	
	/**
	 * Shared success path for both players, called from the ExoPlayer READY state and from the
	 * MediaPlayer prepared callback.
	 */
	public void onPrepared() { // called when the player is ready to play
		
		Log.e(TAG,"*****onPrepared");
		if (exoPlayer != null){
			Log.e(TAG, "onPrepared with exoPlayer");
		}
		
		if (mediaPlayer != null){
			Log.e(TAG, "onPrepared with mediaPlayer");
		}
		
		// A callback that arrives after both players were cleared only logs and changes no state.
		if (mediaPlayer != null || exoPlayer != null){
			isGettingCallbacks = true;
			//clear retry count
			mCurrRetryTime = 0;
			msPlayerMode = PLAYER_PLAYING;

			Intent intent = new Intent(AUDIO_STREAM_ACTION);
			intent.putExtra("SUCCESS", true);
			sendBroadcast(intent);
			
			// The old thread is flagged before a new one starts; it may still finish its current
			// scrape or sleep and broadcast once more. Because READY recurs after each rebuffer,
			// each rebuffer replaces the thread.
			if (mMetaDataDownloader != null){
				Log.e(TAG, "onPrepared --metadownloader STOP!!");
				mMetaDataDownloader.mIsStopped = true;
				mMetaDataDownloader = null;
			}else{
				Log.e(TAG, "onPrepared --metadownloader is null!!");
			}
			mMetaDataDownloader = new MetaDataDownloader();
			mMetaDataDownloader.start();
		} else {
			Log.e(TAG, "onPrepared ---false callback");
		}
		
	}
	
	/**
	 * Returning false tells MediaPlayer the error was not handled, so it also calls onCompletion
	 * and a COMPLETED broadcast follows the error broadcast.
	 */
	@Override
	public boolean onError(MediaPlayer playerMedia, int what, int extra) {
		Log.e(TAG, "MediaPlayer onError");
		msPlayerMode = PLAYER_STOP;
        Intent intent = new Intent(AUDIO_STREAM_ACTION);
        intent.putExtra("error", getString(R.string.error_streaming));
        sendBroadcast(intent);
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// The fallback player is started here because prepareAsync does not start playback by
		// itself.
		player.start();

		onPrepared();
	}

	private void setVolume(String lsVolumeLevel) {
		Log.e(TAG, "!!!!!!!!!!setVolume " + lsVolumeLevel);  
		// The index is passed straight to setStreamVolume with no flags, so no volume UI is shown;
		// its range is set by the music stream's maximum volume.
		int liVolumeIndex = Integer.parseInt(lsVolumeLevel);
        AudioManager audioManager = (AudioManager) getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				liVolumeIndex, 0);
	}

	/**
	 * This only stops, releases and clears both players and sets STOP. It does not cancel the
	 * notification, stop the metadata thread or send a broadcast.
	 */
	public static void quicklyStopPlayer() {
		Log.e(TAG, "quicklyStopPlayer");
		if (exoPlayer != null) {
			exoPlayer.stop();
			exoPlayer.release();
			exoPlayer = null;
		}

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		msPlayerMode = PLAYER_STOP;
	}
	
	/**
	 * This stops and clears both players, stops metadata polling, removes the notification, marks
	 * the mode STOP, ends the service and reports STOPPED.
	 */
	private void stopPlayer() {
		
		Log.e(TAG,"*****stopPlayer******");
		// Clears both players and sets STOP first, so a later onPrepared from a stale callback
		// finds no player and does nothing.
		quicklyStopPlayer();

        if (mMetaDataDownloader!=null){
			Log.e(TAG, "stopPlayer --metadownloader STOP!!");
			mMetaDataDownloader.mIsStopped = true;
			mMetaDataDownloader = null;
		}else{
			Log.e(TAG, "stopPlayer --metadownloader is null!!");
		}
        notificationManager.cancel(NOTIFICATION_ID);
        msPlayerMode = PLAYER_STOP;
        // stopSelf ends the service, but the STOPPED broadcast is still sent from this instance
        // afterwards.
        stopSelf();
        Intent intent = new Intent(AUDIO_STREAM_ACTION);
        intent.putExtra("STOPPED", true);
        sendBroadcast(intent);
	}
	

	@Override
	public void onDestroy() {
		// Only logs; the static players, metadata thread and phone listener are left in place
		// here.
		Log.e(TAG, "onDestroy");
	}

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }
    
    /**
     * Set to true in onPrepared.
     */
    boolean isGettingCallbacks = false;
    
    /**
     * Only the state change and error callbacks act; the others are empty.
     */
    Player.EventListener mExoPlayerEventListener = new Player.EventListener() {
		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

		}

		@Override
		public void onLoadingChanged(boolean isLoading) {

		}

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

			Log.e(TAG, "@@@@@@@@@@@@@@ onPlayerStateChanged playWhenReady="+playWhenReady+", playbackState="+playbackState+" @@@@@@@@@@");
			// Reaching READY while playWhenReady is true counts as prepared. After a rebuffer the
			// player is READY again, so onPrepared can run several times for one stream.
			if (playWhenReady && playbackState == Player.STATE_READY) {
				onPrepared();
			}
		}

		@Override
		public void onRepeatModeChanged(int repeatMode) {

		}

		@Override
		public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

		}

		@Override
		public void onPlayerError(ExoPlaybackException error) {

			// Any ExoPlayer error falls back to a MediaPlayer on the same URL. The ExoPlayer is
			// released and dropped first.
			doBackupWithMediaPlayer();
		}

		@Override
		public void onPositionDiscontinuity(int reason) {

		}

		@Override
		public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

		}

		@Override
		public void onSeekProcessed() {

		}
	};
    
    
    /**
     * isPreviouslyPlaying records whether a call stopped playback. For example, ringing while
     * PLAYING sets it true and stops; answering gives OFFHOOK with mode now STOP, so the flag
     * stays true; hanging up gives IDLE, which restarts the stream.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        
        private boolean isPreviouslyPlaying=false;
		
		@Override
        public void onCallStateChanged(int state, String incomingNumber) {
			
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                Log.e(TAG, "#####################CALL_STATE_RINGING#####################");
                if (msPlayerMode != PLAYER_STOP){
                	Log.e(TAG, "-stop player");
                    isPreviouslyPlaying = true;
                	// Called through the static newest instance rather than the enclosing one,
                	// which may already have been replaced.
                	msAudioService.stopPlayer();
                }else {
                	Log.e(TAG, "-not playing. ignore");
                    isPreviouslyPlaying = false;
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                Log.e(TAG, "#########################CALL_STATE_IDLE########################");
                if (isPreviouslyPlaying) {
                	Log.e(TAG, "-play now!!!!!");
                    isPreviouslyPlaying = false;
                    // The restart sends AUDIO_STREAM_ACTION without a retry extra and reuses the
                    // static URL from before the call.
                    Intent lobj_intent = new Intent(MyAudioService.this, MyAudioService.class);
                    lobj_intent.setAction(AUDIO_STREAM_ACTION);
                    MyAudioService.this.startService(lobj_intent);
                }else {
                	Log.e(TAG, "-previous not play!!!!!");
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                Log.e(TAG, "#######################CALL_STATE_OFFHOOK##################");
                if (msPlayerMode != PLAYER_STOP){
                	Log.e(TAG, "-stop player");
                    isPreviouslyPlaying = true;
                	msAudioService.stopPlayer();
                }else {
                	Log.e(TAG, "-not playing. ignore");
                }
            }else{
				Log.e(TAG, "#######################" + state + "##################");

			}
            super.onCallStateChanged(state, incomingNumber);
        }
    };
    
    /**
     * Registers the call state listener.
     */
	TelephonyManager telephonyManager;
    private void setPhoneListener() {
        Log.e(TAG, "setPhoneListener");
        // getSystemService can return null where no telephony service exists; then no call
        // listener is registered.
        telephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
    
	@Override
	public void onCompletion(MediaPlayer player) {
		Log.e(TAG, "##########onCompletion##########");
		Intent intent = new Intent(AUDIO_STREAM_ACTION);
		intent.putExtra("COMPLETED", true);
		sendBroadcast(intent);
	}
    
    /**
     * Polls the stream's ShoutCast metadata until mIsStopped is set. The flag is checked once per
     * pass, so a stopped thread ends after its current scrape and sleep, up to five seconds later.
     */
    private class MetaDataDownloader extends Thread{
    	
    	public boolean mIsStopped = false;
    	
    	@Override
    	public void run() {
    		super.run();
    		
    		Scraper scraper=null;
		        while (mIsStopped == false){
		        	Log.e(TAG, "**MetaDataDownloader*** mIsStopped="+mIsStopped);
		            // A fresh scraper is made on each pass, and each pass re-reads the static URL,
		            // so a changed URL is picked up on the next pass.
		            scraper =  new ShoutCastScraper();

		            	try {
		            		// Each stream in the result is broadcast on METADATA_ACTION, so
		            		// mLastStream ends as the last one returned. Scrape and URI errors are
		            		// printed, and the loop goes on to its sleep.
		            		for (final Stream stream : scraper.scrape(new URI(URL))) {
		            			mLastStream = stream;
		                        Log.e(TAG, stream.toString());
		                        final Intent intent = new Intent(METADATA_ACTION);
		                        intent.putExtra("stream", stream);
		                        sendBroadcast(intent);
		        			}
		            	} catch (ScrapeException e) {
		        			e.printStackTrace();
		        		} catch (URISyntaxException e) {
		        			e.printStackTrace();
						}
		                try {
		                    // Sets the five-second interval between scrapes, and an interrupt only
		                    // cuts a sleep short without stopping the loop.
		                    Thread.sleep(5000);
		                } catch (InterruptedException e) {
		                    e.printStackTrace();
		                }
		        }
		        Log.e(TAG, "@@@@**MetaDataDownloader*** mIsStopped="+mIsStopped);
	
        }    	
    }
}
