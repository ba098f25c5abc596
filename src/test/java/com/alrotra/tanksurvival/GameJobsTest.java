/*
 * Checks each job the player sees, starting from the harness's launched game with its frame loop
 * held. Most tests wait for loading, then drive the game either through dispatched touches or by
 * calling single update steps on the view, and check its fields or the pixels of a frame drawn by
 * hand. Pixel probes sit at positions worked out from viewWidth, viewHeight, the font size and
 * bitmap sizes, so moving anything in the layout moves these probes too. MainActivity.gameData is
 * static, so a test's changes to day and score carry through its later steps.
 */
package com.alrotra.tanksurvival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import app.ui.dimen.DimenIds;
import display.ShadowDisplaySurfaceView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** One test for each job that the game offers. */
public class GameJobsTest extends GameHarness {
	/**
	 * Colour the centred start button shows 8 pixels inside its left edge, on the screen's middle
	 * row.
	 */
	static final int START_GREEN = 0xFF27AE60;

	@Test
	public void launchStartsTheGameAndLoadTaskHidesTheLoadingView() throws Exception {
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(3, IntroActivity.loadState);
		assertNotNull(IntroActivity.typeface);
		// The loading view stays up until LoadTask finishes and hides it.
		assertEquals(View.VISIBLE, MainActivity.loadingView.getVisibility());
		assertTrue(view.music.isPlaying());
		assertTrue(view.music.isLooping());

		load();

		assertEquals(View.INVISIBLE, MainActivity.loadingView.getVisibility());
		assertNotNull(view.background);
		assertNotNull(view.playerBitmaps[1]);
		assertNotNull(view.bulletBitmaps[1]);
		assertTrue(view.walls.length > 0);
		// Eight enemies, each with its own pool of thirty bullets.
		assertEquals(8, view.enemies.length);
		assertEquals(30, view.enemyBullets[7].length);
	}

	@Test
	public void startScreenShowsTitleButtonAndHowToOverWanderingEnemies() throws Exception {
		load();
		// With the walls gone, nothing blocks any enemy's first step, so each one must move on
		// both axes.
		view.walls = new Wall[0];
		float[] xs = new float[8];
		float[] ys = new float[8];
		for (int i = 0; i < 8; i++) {
			xs[i] = view.enemies[i].x;
			ys[i] = view.enemies[i].y;
		}
		// Enemies wander behind the start screen even though no round is playing.
		view.updateEnemies();
		for (int i = 0; i < 8; i++) {
			assertTrue(xs[i] != view.enemies[i].x && ys[i] != view.enemies[i].y);
		}

		Bitmap frame = draw();
		int f = fontSize();
		int h = view.viewHeight;
		assertEquals(START_GREEN, frame.getPixel((view.viewWidth - view.startButton.getWidth()) / 2 + 8, h / 2));
		// The title lies in the band one font height tall that ends at 20% of the height; the next
		// three probes find the how-to lines in bands measured up from the bottom in font heights.
		assertTrue(count(frame, Color.WHITE, (int) (h * 0.2F) - f, (int) (h * 0.2F)) > 0);
		assertTrue(count(frame, 0xFFFFD700, h - f * 6, (int) (h - f * 5.5F)) > 0);
		assertTrue(count(frame, Color.WHITE, h - f * 4 - f / 2, h - f * 4) > 0);
		assertTrue(count(frame, Color.WHITE, h - f * 3, (int) (h - f * 2.5F)) > 0);
	}

	@Test
	public void tapOnStartButtonStartsARoundAndATapOutsideDoesNothing() throws Exception {
		load();
		Enemy[] wandering = view.enemies;
		view.player.health = 3;

		// (5, 5) lies outside the button, so no round starts and the wandering enemy array stays
		// the very same object.
		tap(5, 5);
		assertFalse(view.playing);
		assertSame(wandering, view.enemies);

		tap(view.viewWidth / 2F, view.viewHeight / 2F);
		assertTrue(view.playing);
		// Each round picks wall margins between 30% and 50% of the view's size on each axis.
		assertTrue(view.wallMarginX >= (int) (view.viewWidth * 0.3F) && view.wallMarginX <= view.viewWidth / 2);
		assertTrue(view.wallMarginY >= (int) (view.viewHeight * 0.3F) && view.wallMarginY <= view.viewHeight / 2);
		// Health goes back to the full 10 even though it was set to 3 beforehand, and the tank
		// starts at the horizontal centre.
		assertEquals(10, view.player.health, 0);
		assertEquals(view.viewWidth / 2F, view.player.x, 0);
		assertTrue(view.walls.length > 0);
		assertNotSame(wandering, view.enemies);
		assertFalse(view.enemies[7].destroyed);
		// The three shell slots and every enemy's bullet slots start out spent.
		assertTrue(view.shells[2].spent);
		assertTrue(view.enemyBullets[7][29].spent);
	}

	@Test
	public void draggingDrivesTheTankAndLiftingPutsTheJoystickBack() throws Exception {
		startRound();
		clear();
		float x = view.player.x;
		float y = view.player.y;
		float r = view.joystickRadius();

		touch(MotionEvent.ACTION_DOWN, 100, 200);
		// Dragging five radii to the right pulls the aim point only one radius from the anchor, so
		// the stick is clamped at full deflection.
		touch(MotionEvent.ACTION_MOVE, 100 + 5 * r, 200);
		assertEquals(100, view.anchorX, 0);
		assertEquals(100 + r, view.aimX, 0.01);
		assertEquals(200, view.aimY, 0.01);

		view.updatePlayer();
		// Full deflection to the right moves the tank 0.7% of the view width per update, and not
		// at all vertically; a 1000 px wide view would move 7 px.
		assertEquals(x + view.viewWidth * 0.007F, view.player.x, 0.01);
		assertEquals(y, view.player.y, 0.01);

		// Lifting the finger puts the joystick back at its rest position, (50%, 85%) of the view,
		// and later updates leave the tank where it is.
		touch(MotionEvent.ACTION_UP, 100 + 5 * r, 200);
		assertFalse(view.dragging);
		assertEquals(view.viewWidth * 0.5F, view.anchorX, 0);
		assertEquals(view.viewHeight * 0.85F, view.anchorY, 0);
		x = view.player.x;
		view.updatePlayer();
		assertEquals(x, view.player.x, 0);
	}

	@Test
	public void theTankShootsTheNearestEnemyAndAKillScores() throws Exception {
		startRound();
		clear();
		place(0, 200, 50);
		// Enemy 1 is 150 px away and enemy 0 is √(200² + 50²) ≈ 206 px away, so enemy 1 is the one
		// targeted.
		Enemy near = place(1, -150, 0);

		view.updatePlayer();
		assertEquals(1, view.targetIndex);
		view.fireShell(view.targetIndex);
		// Runs frames until the shell lands, with a limit so that a miss fails the test rather
		// than hanging it.
		for (int i = 0; i < 100 && !near.destroyed; i++) {
			frame();
		}

		assertTrue(near.destroyed);
		assertFalse(view.enemies[0].destroyed);
		// A single kill adds one to the round's killCount and one to the running score.
		assertEquals(1, view.killCount);
		assertEquals(1, MainActivity.gameData.score);
		assertTrue(shadowOf(view.soundPool).wasResourcePlayed(R.raw.enemy_hit));
	}

	@Test
	public void anEnemyInRangeAimsAndItsBulletHurtsTheTank() throws Exception {
		startRound();
		clear();
		// Enemy 0 at 0.6 of the view width is in range and enemy 1 at 0.75 is not, so the sight
		// range lies between those two distances.
		Enemy inRange = place(0, view.viewWidth * 0.6F, 0);
		Enemy outOfRange = place(1, 0, view.viewWidth * 0.75F);

		view.updateEnemies();
		assertEquals(1, inRange.attackState);
		// The enemy is straight to the right of the tank, so aiming at it gives atan2(0, −dx) = π.
		assertEquals(Math.PI, inRange.turretAngle, 1e-6);
		assertEquals(0, outOfRange.attackState);

		// Only an enemy that has seen the tank (attackState 1) fires, using slot 0 of its own
		// pool.
		view.enemyFire();
		Shell bullet = view.enemyBullets[0][0];
		assertFalse(bullet.spent);
		assertTrue(view.enemyBullets[1][0].spent);
		for (int i = 0; i < 100 && !bullet.spent; i++) {
			frame();
		}

		// A bullet hit costs one health and starts a 30-frame cooldown, and the spent bullet's
		// explosion timer starts at 240.
		assertEquals(9, view.player.health, 0);
		assertEquals(30, view.player.hitTimer);
		assertEquals(240, bullet.explosionTimer);
	}

	@Test
	public void theEighthKillWinsTheDayAndBringsBackTheStartScreen() throws Exception {
		startRound();
		clear();
		Bitmap dayOne = view.background;
		view.killCount = 7;
		MainActivity.gameData.score = 7;
		// Seven kills so far plus an enemy at zero health: one update counts the eighth kill and
		// ends the day.
		place(0, 150, 0).health = 0;

		view.updateEnemies();

		assertEquals(2, MainActivity.gameData.day);
		assertEquals(8, MainActivity.gameData.score);
		assertEquals(0, view.killCount);
		assertFalse(view.playing);
		// The round stops and the victory screen runs for 100 drawn frames.
		assertEquals(100, view.victoryTimer);
		assertTrue(shadowOf(view.soundPool).wasResourcePlayed(R.raw.complete));

		// The day-2 background loads off the UI thread, so the test polls for up to 10 s until
		// view.background changes.
		for (int i = 0; i < 200 && view.background == dayOne; i++) {
			Thread.sleep(50);
		}
		// The reference bitmap is converted to RGB_565 before its corner pixel is compared,
		// matching the form the test expects view.background to have.
		Bitmap dayTwo = BitmapFactory.decodeResource(view.getResources(), ResourceIds.backgrounds[1])
				.copy(Bitmap.Config.RGB_565, false);
		assertEquals(dayTwo.getPixel(0, 0), view.background.getPixel(0, 0));

		// Each drawn frame counts victoryTimer down until the start screen comes back.
		while (view.victoryTimer > 0) {
			draw();
		}
		assertEquals(START_GREEN,
				draw().getPixel((view.viewWidth - view.startButton.getWidth()) / 2 + 8, view.viewHeight / 2));
		tap(view.viewWidth / 2F, view.viewHeight / 2F);
		// Starting the next round keeps the score that was carried over.
		assertEquals(8, MainActivity.gameData.score);
	}

	@Test
	public void atHealthZeroTheRoundEndsInDefeatThenTheStartScreen() throws Exception {
		startRound();
		clear();
		// An enemy sitting right on the tank guarantees a contact hit on the first real frame.
		place(0, 0, 0);
		view.player.health = 1;

		// The real frame loop takes the hit; it is held again as soon as the round ends.
		view.paused = false;
		// The loop is unpaused, and the test polls for up to about 10 s for the round to end.
		for (int i = 0; i < 10000 && view.playing; i++) {
			Thread.sleep(1);
		}
		view.paused = true;

		assertFalse(view.playing);
		assertEquals(0, view.player.health, 0);
		assertTrue(view.defeatTimer > 0);
		int h = view.viewHeight;
		// The defeat text lies in the band one font height tall just above the middle row.
		assertTrue(count(draw(), 0xFFE67E22, h / 2 - fontSize(), h / 2) > 0);
		while (view.defeatTimer > 0) {
			draw();
		}
		assertEquals(START_GREEN,
				draw().getPixel((view.viewWidth - view.startButton.getWidth()) / 2 + 8, h / 2));
		// The real loop has posted at least one frame to the display surface.
		assertNotNull(((ShadowDisplaySurfaceView) Shadow.extract(view)).getFrame());
	}

	@Test
	public void fromDaySixEveryFifthDayToastsTheDayReached() throws Exception {
		startRound();
		MainActivity.gameData.day = 5;
		view.killCount = 8;
		// Going from day 5 to day 6 calls the milestone handler, which posts a toast; idle() runs
		// it on the main looper.
		view.nextDay();
		idle();
		assertEquals("Day 6 reached!", ShadowToast.getTextOfLatestToast());

		view.killCount = 8;
		view.nextDay();
		idle();
		assertEquals(7, MainActivity.gameData.day);
		// Day 7 brings no toast, so the one shown is still the only toast.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void leavingPausesGameAndMusicAndDestroyingEndsTheThreads() throws Exception {
		load();
		// A pause followed by a resume clears paused and restarts the music.
		main.pause().resume();
		assertFalse(view.paused);
		assertTrue(view.music.isPlaying());

		main.pause();
		assertTrue(view.paused);
		assertFalse(view.music.isPlaying());

		// gameThread is private, so the test reads it by reflection.
		Thread gameThread = ReflectionHelpers.getField(view, "gameThread");
		main.stop().destroy();
		assertFalse(MainActivity.running);
		// The join is bounded so a thread that never stops fails the test instead of hanging it.
		gameThread.join(10000);
		assertFalse(gameThread.isAlive());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(view.music).getState());
	}

	@Test
	public void hudShowsKillProgressHealthAndMinimapDots() throws Exception {
		startRound();
		clear();
		place(0, 300, 0);
		view.killCount = 4;
		view.player.health = 5;

		Bitmap frame = draw();
		int w = view.viewWidth;
		int f = fontSize();
		// With 4 of 8 kills, the left quarter of the top bar is filled and the right three
		// quarters are not, and the filled part is bluer than it is red.
		int done = frame.getPixel(w / 4, 2);
		assertNotEquals(done, frame.getPixel(w * 3 / 4, 2));
		assertTrue(Color.blue(done) > Color.red(done));

		int tank = view.playerBitmaps[0].getWidth();
		int barTop = view.viewHeight / 2 + view.playerBitmaps[0].getHeight() + 3;
		// At 5 of 10 health, the bar 3 px below the tank shows the filled colour at its left end
		// and the empty colour at its right end.
		assertEquals(0xFFFFD700, frame.getPixel(w / 2 - tank / 2 + 1, barTop));
		assertEquals(0xFFC0392B, frame.getPixel(w / 2 + tank / 2 - 1, barTop));

		// The minimap fits the world, which is w + 2·margin wide, into 30% of the view width; a
		// point at world x lands at (x + margin)·scale. With w = 1000 and margin = 400, scale =
		// 300 / 1800, so a tank at x = 500 sits at pixel 150.
		float scale = w * 0.3F / (view.wallMarginX * 2 + w);
		int dotY = (int) (f * 4.4F);
		assertEquals(0xFFFFFF00, frame.getPixel((int) ((view.player.x + view.wallMarginX) * scale), dotY));
		int enemyDot = frame.getPixel((int) ((view.player.x + 300 + view.wallMarginX) * scale), dotY);
		// The enemy dot 300 px to the right of the tank is clearly redder than it is green.
		assertTrue(Color.red(enemyDot) > Color.green(enemyDot) + 50);
	}

	@Test
	public void dimenIdsResolvesToSixteenDp() {
		assertEquals("dimen_16dp", view.getResources().getResourceEntryName(DimenIds.dimen_16dp));
		assertEquals(16 * view.getResources().getDisplayMetrics().density,
				view.getResources().getDimension(DimenIds.dimen_16dp), 0);
	}
}
