/*
 * Probes the edges of the rules that the job tests rely on: the geometry helpers, blocking by
 * walls and by the world border, the day cap, the hit cooldown and the wraparound of the shell and
 * bullet pools. Each test sets fields directly and calls single steps instead of running the frame
 * loop, so each one checks exactly one rule.
 */
package com.alrotra.tanksurvival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;

/** The rules that the jobs rest on, at their edges. */
public class GameRulesTest extends GameHarness {
	@Test
	public void pointInRectIsHalfOpenAndRectsThatTouchOverlap() {
		// A point on the left or top edge counts as inside and one on the right or bottom edge
		// does not; a box whose left is greater than its right contains no point at all.
		assertTrue(view.pointInRect(0, 0, 10, 10, 0, 0));
		assertFalse(view.pointInRect(0, 0, 10, 10, 10, 5));
		assertFalse(view.pointInRect(0, 0, 10, 10, 5, 10));
		assertFalse(view.pointInRect(10, 0, 0, 10, 5, 5));

		// Boxes given as a corner and a size overlap when they share only an edge, while a
		// half-pixel gap on either axis keeps them apart.
		assertTrue(view.rectsOverlap(0, 0, 10, 10, 10, 10, 5, 5));
		assertFalse(view.rectsOverlap(0, 0, 10, 10, 10.5F, 0, 5, 5));
		assertFalse(view.rectsOverlap(0, 0, 10, 10, 0, -5.5F, 5, 5));
	}

	@Test
	public void aWallBlocksOneAxisWhileTheOtherMovesAndTheWorldEdgeStopsTheTank() throws Exception {
		startRound();
		clear();
		Player player = view.player;
		Wall wall = new Wall();
		// The wall stands 1 px past touching on the right, and the drag is diagonal: the x step is
		// blocked while y still moves.
		wall.x = player.x + (view.playerBitmaps[0].getWidth() + view.wallBitmap.getWidth()) / 2F + 1;
		wall.y = player.y;
		view.walls = new Wall[] {wall};
		float r = view.joystickRadius();
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 100 + r, 100 + r);

		float x = player.x;
		float y = player.y;
		view.updatePlayer();
		assertEquals(x, player.x, 0);
		assertTrue(player.y > y);

		view.walls = new Wall[0];
		// At the last pixel before the world's right border, x stays put while y keeps moving.
		player.x = view.viewWidth + view.wallMarginX - 1;
		y = player.y;
		view.updatePlayer();
		assertEquals(view.viewWidth + view.wallMarginX - 1, player.x, 0);
		assertTrue(player.y > y);
	}

	@Test
	public void nextDayWaitsForTheEighthKillAndStopsAt999() throws Exception {
		startRound();
		view.killCount = 7;
		view.nextDay();
		assertEquals(1, MainActivity.gameData.day);
		assertTrue(view.playing);

		// Day 999 is the cap: an eighth kill neither advances the day nor ends the round.
		MainActivity.gameData.day = 999;
		view.killCount = 8;
		view.nextDay();
		assertEquals(999, MainActivity.gameData.day);
		assertTrue(view.playing);
	}

	@Test
	public void afterAHitTheTankCannotBeHitForThirtyDrawnFrames() throws Exception {
		startRound();
		clear();
		// Touching the tank's right side: the contact box is the tank's full width.
		place(0, view.playerBitmaps[0].getWidth() - 1, 0);

		view.checkEnemyContact();
		assertEquals(9, view.player.health, 0);
		assertEquals(30, view.player.hitTimer);

		Shell bullet = view.enemyBullets[1][0];
		bullet.x = view.player.x;
		bullet.y = view.player.y;
		bullet.spent = false;
		// Twenty-nine drawn frames bring hitTimer down to 1; neither contact nor the bullet does
		// damage, and the bullet stays live.
		for (int i = 0; i < 29; i++) {
			draw();
			view.checkEnemyContact();
			view.checkEnemyBulletHits();
		}
		assertEquals(9, view.player.health, 0);
		assertFalse(bullet.spent);

		// The thirtieth drawn frame brings hitTimer to 0, and contact hurts again.
		draw();
		assertEquals(0, view.player.hitTimer);
		view.checkEnemyContact();
		assertEquals(8, view.player.health, 0);
	}

	@Test
	public void shellsUseThreeSlotsInTurnAndEachEnemyBulletsThirty() throws Exception {
		startRound();
		clear();
		Enemy shooter = place(0, 100, 0);
		place(1, 0, 100);
		// Four shots into three slots use 0, 1, 2 and then 0 again, so the next slot is 1.
		for (int i = 0; i < 4; i++) {
			view.fireShell(0);
		}
		assertEquals(1, view.nextShellIndex);
		assertFalse(view.shells[2].spent);
		// With no target (−1) nothing is fired and the index stays the same.
		view.fireShell(-1);
		assertEquals(1, view.nextShellIndex);

		shooter.attackState = 1;
		// Thirty-one shots wrap the 30-slot pool back to index 1, while the second enemy, which
		// never saw the tank, fires nothing.
		for (int i = 0; i < 31; i++) {
			view.enemyFire();
		}
		assertEquals(1, view.enemyBulletIndex[0]);
		assertEquals(0, view.enemyBulletIndex[1]);
		shooter.destroyed = true;
		// A destroyed enemy does not fire, even if its attackState is 1.
		view.enemyFire();
		assertEquals(1, view.enemyBulletIndex[0]);
	}

	@Test
	public void shellsAndBulletsStopAtWalls() throws Exception {
		startRound();
		clear();
		Enemy enemy = place(0, view.viewWidth * 0.4F, 0);
		Wall wall = new Wall();
		// The wall is at 0.2 of the view width, halfway between the tank and the enemy at 0.4.
		wall.x = view.player.x + view.viewWidth * 0.2F;
		wall.y = view.player.y;
		view.walls = new Wall[] {wall};

		view.fireShell(0);
		enemy.attackState = 1;
		view.enemyFire();
		Shell shell = view.shells[0];
		Shell bullet = view.enemyBullets[0][0];
		for (int i = 0; i < 100 && !(shell.spent && bullet.spent); i++) {
			frame();
		}

		assertTrue(shell.spent && bullet.spent);
		assertEquals(240, shell.explosionTimer);
		assertEquals(240, bullet.explosionTimer);
		// Each shot stops on its own side of the wall, and neither one does damage.
		assertTrue(shell.x < wall.x && bullet.x > wall.x);
		assertEquals(1, enemy.health, 0);
		assertEquals(10, view.player.health, 0);
	}
}
