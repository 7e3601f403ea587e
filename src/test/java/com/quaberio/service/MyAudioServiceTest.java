/*
 * Drives MyAudioService under Robolectric against a local HTTP server that imitates a SHOUTcast
 * station: a long MPEG stream, an HTML page with no audio, and a status page whose first answer
 * can be made to fail. A receiver on the application collects every stream and metadata broadcast
 * into one list. The await helpers poll that list while running the main looper and sleeping, so
 * the player and server threads can progress. Each test starts the service through one shared
 * controller, and tearDown sends the stop action because the players and URL sit in static fields
 * that outlive a test.
 */
package com.quaberio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.quaberio.data.SharedData;
import com.quaberio.ebsfm.R;
import com.quaberio.main.MainActivity;
import com.quaberio.theme.ThemeManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyAudioServiceTest {

	/**
	 * The comma checks that the song title survives the status line's split into at most seven
	 * fields.
	 */
	private static final String TITLE = "Some Artist - Song, with a comma";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Copy-on-write, so a broadcast appended while await or a stream over the list is iterating
	 * cannot throw ConcurrentModificationException.
	 */
	private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
	/**
	 * Counts every /7.html request of the test, failed ones included; atomic because the server
	 * answers on its own thread.
	 */
	private final AtomicInteger statusPages = new AtomicInteger();
	private HttpServer server;
	private String base;
	private ServiceController<MyAudioService> controller;
	private boolean failFirstStatusPage;

	@Before
	public void setUp() throws Exception {
		// The SHOUTcast server: MPEG audio frames on /stream, text on /bad, and the /7.html status page.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/stream", exchange -> {
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = 0x64;
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// Length 0 makes the response chunked, so the body runs on frame by frame until the
			// loop ends or the player closes the connection.
			exchange.sendResponseHeaders(200, 0);
			try {
				// 2000 frames of 417 bytes give 834,000 bytes; a write that fails once the player
				// hangs up is swallowed so the exchange is still closed.
				for (int i = 0; i < 2000; i++) {
					exchange.getResponseBody().write(frame);
				}
			} catch (Exception closedByPlayer) {
			}
			exchange.close();
		});
		server.createContext("/bad", exchange -> {
			byte[] text = "<html>no audio here</html>".getBytes();
			// A fixed-length HTML body with no audio frames, for the tests where playback must
			// fail.
			exchange.sendResponseHeaders(200, text.length);
			exchange.getResponseBody().write(text);
			exchange.close();
		});
		server.createContext("/7.html", exchange -> {
			byte[] page = ("<html><body>3,1,9,100,5,128," + TITLE + "</body></html>").getBytes("UTF-8");
			// The first status page of a test fails when the test asks for that.
			if (statusPages.getAndIncrement() == 0 && failFirstStatusPage) {
				exchange.sendResponseHeaders(500, -1);
			} else {
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
			}
			exchange.close();
		});
		server.start();
		// Robolectric has no MPEG audio decoder: this one makes silence of each frame, so that
		// ExoPlayer can get ready.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mpeg.decoder")
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 44100, 2)).build()).build());
		ShadowMediaCodec.addDecoder("mpeg.decoder", new ShadowMediaCodec.CodecConfig(4096, 4608,
				(in, out) -> out.put(new byte[out.remaining()])));
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter(MyAudioService.AUDIO_STREAM_ACTION);
		filter.addAction(MyAudioService.METADATA_ACTION);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.withIntent(new Intent(MyAudioService.STOP_ACTION)).startCommand(0, 9);
		}
		server.stop(0);
	}

	/**
	 * Builds and creates the service only on first use; later calls deliver just onStartCommand to
	 * the same instance, as repeated startService calls would.
	 */
	private MyAudioService start(Intent intent) {
		if (controller == null) {
			controller = Robolectric.buildService(MyAudioService.class, intent).create();
		}
		controller.withIntent(intent).startCommand(0, 1);
		return controller.get();
	}

	private MyAudioService play(String path) {
		MyAudioService.URL = base + path;
		return start(new Intent(MyAudioService.AUDIO_STREAM_ACTION));
	}

	/** Runs the main looper until a broadcast passes the check, and returns it. */
	private Intent await(Predicate<Intent> check) throws InterruptedException {
		// Up to 1500 rounds, each advancing the main looper 10 ms to deliver posted broadcasts and
		// sleeping 10 ms of real time for other threads, so a failure comes after at least 15 s.
		for (int i = 0; i < 1500; i++) {
			// Broadcasts from before this call are checked too, so waiting again for an extra
			// already seen returns the old intent at once; with an empty list the check never
			// runs.
			for (Intent intent : broadcasts) {
				if (check.test(intent)) {
					return intent;
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		throw new AssertionError("no such broadcast among " + broadcasts);
	}

	private Intent awaitExtra(String extra) throws InterruptedException {
		return await(intent -> intent.hasExtra(extra));
	}

	private String awaitStream() throws InterruptedException {
		// The stream extra is read as Serializable and compared only through its toString text.
		return await(intent -> MyAudioService.METADATA_ACTION.equals(intent.getAction()))
				.getSerializableExtra("stream").toString();
	}

	private static void assertReleased(SimpleExoPlayer player) throws InterruptedException {
		// Release is judged by the player's playback thread ending, waited for up to 5 s.
		Thread playback = player.getPlaybackLooper().getThread();
		playback.join(5000);
		assertFalse(playback.isAlive());
	}

	private Notification notification() {
		// Null when no notification with the service's id is posted, as the stop test expects.
		return shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(MyAudioService.NOTIFICATION_ID);
	}

	@Test
	public void launchPlaysTheStationAndBroadcastsWhatIsPlaying() throws Exception {
		// Robolectric records the startService intent of the activity but does not run the
		// service, so the test starts it by hand after pointing the URL at the local server.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SharedData.AUDIO_STREAM_ACTION, started.getAction());
		assertEquals(app.getString(R.string.stream_url), MyAudioService.URL);

		MyAudioService.URL = base + "/stream";
		start(started);
		Intent loading = awaitExtra("SHOW_LOADING");
		// Both awaits search the whole list, so comparing list positions proves SHOW_LOADING was
		// broadcast before SUCCESS.
		assertTrue(broadcasts.indexOf(loading) < broadcasts.indexOf(awaitExtra("SUCCESS")));
		// SUCCESS comes once, when the player is ready, and not while it buffers.
		await(intent -> MyAudioService.exoPlayer.getPlaybackState() == Player.STATE_READY);
		// Runs what the main looper still holds, so a late second SUCCESS would be counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, broadcasts.stream().filter(intent -> intent.hasExtra("SUCCESS")).count());
		assertTrue(MyAudioService.isMediaPlaying());
		Notification notification = notification();
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("Playing...", shadowOf(notification).getContentText());
		assertEquals(ThemeManager.getNotificationIcon(), notification.getSmallIcon().getResId());
		assertEquals(ThemeManager.getStationName(), notification.tickerText.toString());
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent)
				.getSavedIntent().getComponent().getClassName());
		assertTrue(awaitStream().contains(TITLE));
	}

	@Test
	public void aStatusPageThatCannotBeReadIsSkippedAndPollingGoesOn() throws Exception {
		failFirstStatusPage = true;
		play("/stream");
		assertTrue(awaitStream().contains(TITLE));
		// At least two requests: the failed first one and the one that gave the title.
		assertTrue(statusPages.get() >= 2);
	}

	@Test
	public void mediaPlayerTakesOverWhenExoPlayerFails() throws Exception {
		// Registering /bad with ShadowMediaPlayer lets the fallback MediaPlayer prepare and play
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/bad"), new MediaInfo(60000, 0));
		MyAudioService service = play("/stream");
		// Held so the test can check that starting another stream releases the player that was
		// playing.
		SimpleExoPlayer replaced = MyAudioService.exoPlayer;
		MyAudioService.URL = base + "/bad";
		// Called directly, so that the main looper cannot hand on the error before the failing
		// player is read.
		service.onStartCommand(new Intent(MyAudioService.AUDIO_STREAM_ACTION), 0, 2);
		// The ExoPlayer made for /bad, read before any looper idle can let its error replace it.
		SimpleExoPlayer failed = MyAudioService.exoPlayer;
		assertReleased(replaced);
		await(intent -> intent.hasExtra("SUCCESS") && MyAudioService.mediaPlayer != null
				&& MyAudioService.mediaPlayer.isPlaying());
		assertNull(MyAudioService.exoPlayer);
		assertReleased(failed);

		// A new stream releases the fallback player, so two streams never play at once.
		MediaPlayer fallback = MyAudioService.mediaPlayer;
		play("/stream");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(fallback).getState());
		assertNull(MyAudioService.mediaPlayer);
	}

	@Test
	public void aFailingMediaPlayerBroadcastsTheStreamingErrorAndStops() throws Exception {
		// Here /bad has no media info registered, so the MediaPlayer fallback cannot play it
		// either.
		MyAudioService service = play("/bad");
		assertEquals(service.getString(R.string.error_streaming), awaitExtra("error").getStringExtra("error"));
		assertFalse(MyAudioService.isMediaPlaying());
	}

	@Test
	public void quicklyStopPlayerClearsThePlayersWithoutABroadcast() throws Exception {
		play("/stream");
		awaitExtra("SUCCESS");
		// Counted before the stop, so an equal count after it shows quicklyStopPlayer sent no
		// stream broadcast.
		int before = streamBroadcasts();
		SimpleExoPlayer player = MyAudioService.exoPlayer;
		MyAudioService.quicklyStopPlayer();
		shadowOf(Looper.getMainLooper()).idle();
		assertReleased(player);
		assertNull(MyAudioService.exoPlayer);
		assertNull(MyAudioService.mediaPlayer);
		assertFalse(MyAudioService.isMediaPlaying());
		assertEquals(before, streamBroadcasts());
	}

	private int streamBroadcasts() {
		return (int) broadcasts.stream().filter(i -> MyAudioService.AUDIO_STREAM_ACTION.equals(i.getAction())).count();
	}

	@Test
	public void stopEndsPlaybackAndTheNotification() throws Exception {
		play("/stream");
		awaitExtra("SUCCESS");
		start(new Intent(MyAudioService.STOP_ACTION));
		assertNull(MyAudioService.exoPlayer);
		assertNull(MyAudioService.mediaPlayer);
		assertFalse(MyAudioService.isMediaPlaying());
		assertNull(notification());
		// Players and notification are gone as soon as the start command returns; the STOPPED
		// broadcast may still need looper time.
		awaitExtra("STOPPED");
	}

	@Test
	public void aCallStopsPlaybackAndItsEndRestartsTheStream() throws Exception {
		ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
		play("/stream");
		awaitExtra("SUCCESS");
		// Checked right after the state change, so the service reacts without the looper being
		// run.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertNull(MyAudioService.exoPlayer);
		assertFalse(MyAudioService.isMediaPlaying());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		// The end of the call leaves a recorded start intent with the stream action, which
		// Robolectric does not run by itself.
		Intent restart = shadowOf(app).getNextStartedService();
		assertEquals(MyAudioService.AUDIO_STREAM_ACTION, restart.getAction());
		broadcasts.clear();
		// The stopped service was destroyed, so a new one takes the restart, and only its listener
		// stays registered.
		controller = null;
		start(restart);
		// Read by reflection from a private ShadowTelephonyManager field, so a rename of that
		// field in Robolectric breaks this line.
		Map<?, ?> listeners = ReflectionHelpers.getField(phone, "phoneStateRegistrations");
		assertEquals(1, listeners.size());
		awaitExtra("SUCCESS");
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(MyAudioService.isMediaPlaying());

		// Ringing while nothing plays starts nothing when the call ends.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Null means the second IDLE recorded no start intent.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void volumeSetsTheMusicStream() {
		// The volume travels as a string extra, not an int.
		start(new Intent(MyAudioService.AUDIO_VOLUME_ACTION).putExtra("VOLUME", "7"));
		assertEquals(7, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void aNullOrUnknownIntentStartsNoPlayer() {
		// Built without start, so no intent is delivered until the direct calls below.
		MyAudioService service = Robolectric.buildService(MyAudioService.class).create().get();
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
		assertEquals(Service.START_STICKY, service.onStartCommand(new Intent("unknown"), 0, 2));
		assertNull(MyAudioService.exoPlayer);
		assertFalse(MyAudioService.isMediaPlaying());
	}

	@Test
	public void createDirectoryMakesMissingFoldersAndThrowsWhenItCannot() throws Exception {
		File root = Files.createTempDirectory("folders").toFile();
		File nested = new File(root, "a/b");
		MyAudioService.createDirectory(nested.getPath());
		assertTrue(nested.isDirectory());
		File kept = new File(nested, "kept");
		assertTrue(kept.createNewFile());
		MyAudioService.createDirectory(nested.getPath());
		assertTrue(kept.exists());
		try {
			// kept is a regular file, so no folder can be made under it.
			MyAudioService.createDirectory(new File(kept, "c").getPath());
			fail();
		} catch (Exception e) {
			assertEquals("Please insert sd card", e.getMessage());
		}
	}
}
