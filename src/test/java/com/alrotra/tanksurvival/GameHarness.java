package com.alrotra.tanksurvival;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the game as the launcher does and holds its frame loop with the game's own paused flag,
 * so each test takes the frame's steps itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public abstract class GameHarness {
	Intent started;
	ActivityController<MainActivity> main;
	MainSurfaceView view;

	@Before
	public void launch() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		started = shadowOf(intro).getNextStartedActivity();
		main = Robolectric.buildActivity(MainActivity.class, started).setup();
		view = main.get().findViewById(R.id.main_surface_view);
		view.paused = true;
	}

	@After
	public void quit() {
		if (!main.get().isDestroyed()) {
			main.pause().stop().destroy();
		}
	}

	/** Waits for LoadTask, whose background half sleeps at least a second. */
	void load() throws InterruptedException {
		for (int i = 0; i < 400 && !view.loaded; i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(view.loaded);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void touch(int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void startRound() throws InterruptedException {
		load();
		tap(view.viewWidth / 2F, view.viewHeight / 2F);
	}

	/** No walls and no live enemies, for a test that places them by hand. */
	void clear() {
		view.walls = new Wall[0];
		for (Enemy enemy : view.enemies) {
			enemy.destroyed = true;
		}
	}

	/** Brings enemy i back, standing still at (dx, dy) from the tank. */
	Enemy place(int i, float dx, float dy) {
		Enemy enemy = view.enemies[i];
		enemy.destroyed = false;
		enemy.x = view.player.x + dx;
		enemy.y = view.player.y + dy;
		enemy.speedX = 0;
		enemy.speedY = 0;
		return enemy;
	}

	/** The update steps of one frame, in run()'s order. */
	void frame() {
		view.updateEnemies();
		view.updatePlayer();
		view.updateShells();
		view.updateEnemyBullets();
		view.checkShellHits();
		view.checkEnemyContact();
		view.checkEnemyBulletHits();
	}

	Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(view.viewWidth, view.viewHeight, Bitmap.Config.ARGB_8888);
		view.drawFrame(new Canvas(bitmap));
		return bitmap;
	}

	int fontSize() {
		return view.getResources().getDimensionPixelSize(R.dimen.myFontSize);
	}

	/** How many pixels of this colour lie in rows top to bottom. */
	static int count(Bitmap bitmap, int color, int top, int bottom) {
		int n = 0;
		for (int y = Math.max(top, 0); y < Math.min(bottom, bitmap.getHeight()); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				n += bitmap.getPixel(x, y) == color ? 1 : 0;
			}
		}
		return n;
	}
}
