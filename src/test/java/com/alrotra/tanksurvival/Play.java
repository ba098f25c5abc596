package com.alrotra.tanksurvival;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import display.ShadowDisplaySurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start, not a test: plays the game as the phone would, with the touches given in the
 * property "touches" (steps "down x y", "move x y", "up x y", "wait ms", split by ';'), saving
 * the screen under target/play/. With none, it taps START and lets a round run.
 * Run: mvn -q test -Dtest=Play -Dtouches="down 320 180; up 320 180; wait 4000"
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class Play {
	private MainSurfaceView view;
	private ShadowDisplaySurfaceView display;
	private int shots = 0;
	private long downTime;

	@Test
	public void play() throws Exception {
		// The host's part: Robolectric's MediaPlayer plays any source it is told of.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

		ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
		Intent intent = shadowOf(intro.get()).getNextStartedActivity();
		ActivityController<MainActivity> main =
				Robolectric.buildActivity(MainActivity.class, intent).setup();
		view = main.get().findViewById(R.id.main_surface_view);
		display = Shadow.extract(view);

		while (!view.loaded) {
			pass(100);
		}
		pass(1000);
		save("start");

		String touches = System.getProperty("touches", "").trim();
		if (touches.isEmpty()) {
			touches = "down " + view.viewWidth / 2 + " " + view.viewHeight / 2 + "; up "
					+ view.viewWidth / 2 + " " + view.viewHeight / 2 + "; wait 6000";
		}
		for (String step : touches.split(";")) {
			String[] words = step.trim().split("\\s+");
			switch (words[0]) {
				case "wait":
					for (int left = Integer.parseInt(words[1]); left > 0; left -= 1000) {
						pass(Math.min(left, 1000));
						save("wait");
					}
					break;
				case "down":
					downTime = SystemClock.uptimeMillis();
					touch(MotionEvent.ACTION_DOWN, words);
					break;
				case "move":
					touch(MotionEvent.ACTION_MOVE, words);
					break;
				case "up":
					touch(MotionEvent.ACTION_UP, words);
					break;
				default:
					throw new IllegalArgumentException("unknown step: " + step);
			}
		}
		save("end");
		System.out.println("day " + MainActivity.gameData.day + ", score " + MainActivity.gameData.score
				+ ", kills " + view.killCount + ", health " + view.player.health);

		main.pause().stop().destroy();
	}

	private void touch(int action, String[] words) throws Exception {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
				Float.parseFloat(words[1]), Float.parseFloat(words[2]), 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		pass(50);
		save(words[0]);
	}

	/** Lets ms of real time pass, running the UI thread's work as it comes due. */
	private void pass(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	private void save(String label) throws Exception {
		Bitmap frame = display.getFrame();
		if (frame == null) {
			return;
		}
		File file = new File("target/play", String.format("%02d-%s.png", ++shots, label));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
