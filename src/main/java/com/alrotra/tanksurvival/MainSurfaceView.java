/*
 * A game surface that renders a top-down tank arena and runs the whole round loop for it. Once the
 * surface exists, LoadTask decodes and scales every bitmap off the UI thread, then builds the
 * player, walls, shell pools, enemies and paints, and sets loaded. After that, run() updates and
 * draws each frame under the holder lock, while two extra threads fire player shells and enemy
 * bullets on timers. Touches drive a floating joystick, and the start button rebuilds a randomly
 * sized arena. A day counter advances when killCount reaches killsPerDay. Every world position is
 * drawn relative to a camera centred on the player.
 */
package com.alrotra.tanksurvival;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

public class MainSurfaceView extends SurfaceView implements Runnable, SurfaceHolder.Callback {
	/**
	 * View size in pixels, set from the surface or window callbacks; sprite scales, speeds and
	 * margins are all fractions of these values, so they must be set before LoadTask scales
	 * bitmaps.
	 */
	int viewWidth;
	int viewHeight;
	/**
	 * Guards surfaceCreated so the load task and the game thread start once, even if the surface
	 * is created again.
	 */
	boolean needsInit = true;
	boolean loaded = false;
	boolean paused = false;
	/**
	 * True while a round is live; the player, shells, joystick and minimap are drawn only in this
	 * state, and enemies roam even when it is false.
	 */
	boolean playing = false;
    int activePointerId = MotionEvent.INVALID_POINTER_ID;
	boolean dragging = false;

	/**
	 * Frame countdowns for the victory and defeat overlays; drawFrame subtracts one per frame
	 * while they are positive, and the start screen shows only when both are zero.
	 */
	int victoryTimer = 0;
	int defeatTimer = 0;

	/**
	 * anchor is the joystick centre and aim is the knob position; updatePlayer turns the vector
	 * from anchor to aim into the hull angle.
	 */
	float anchorX;
	float anchorY;
	float aimX;
	float aimY;

	public int[] backgroundIds;
	public int[] enemyIds;
	public int[] shellIds;
	public int[] bulletIds;

	public Bitmap background;
	public Bitmap wallBitmap;
	public Bitmap startButton;
	public Bitmap[] playerBitmaps;
	public Bitmap[] shellBitmaps;
	public Bitmap[] enemyBitmaps;
	public Bitmap[] bulletBitmaps;

	/**
	 * Both the number of enemies spawned per round and the kills needed to finish a day, so
	 * killing every enemy ends the day.
	 */
	int killsPerDay = 8;
	int killCount = 0;

	/**
	 * Index of the nearest on-screen live enemy, or -1; written by updatePlayer on the game thread
	 * and read by the shooter thread.
	 */
	int targetIndex = 0;

	/**
	 * Extra arena space beyond the view on each side; the playable area runs from -margin to view
	 * size plus margin on both axes.
	 */
	int wallMarginX;
	int wallMarginY;

	Wall[] walls;

	Player player = new Player();

	/**
	 * A ring of three reusable shells; fireShell writes the slot at nextShellIndex and advances it
	 * modulo the length, so a fourth shot reuses the oldest shell.
	 */
	Shell[] shells = new Shell[3];
	int nextShellIndex = 0;

	Enemy[] enemies;
	/**
	 * One ring of bullets per enemy, indexed like enemies, with a write position per enemy in
	 * enemyBulletIndex.
	 */
	Shell[][] enemyBullets;
	int[] enemyBulletIndex;

	/**
	 * Burst centres for the victory fireworks, placed at random by initSparks.
	 */
	Point[] sparkPoints = new Point[10];

	Paint textPaint;
	Paint strokePaint;
	Paint healthPaint;
	Paint healthBgPaint;
	Paint progressPaint;
	Paint progressBgPaint;
	Paint tintPaint;
	Paint extraPaint;
	Paint particlePaint;
	Paint playerPaint;
	Paint joystickPaint;
	Paint outlinePaint;
	Paint minimapPaint;
	Paint enemyDotPaint;
	Paint playerDotPaint;

	MediaPlayer music;
	SoundPool soundPool;
	int fireSoundId;
	int hitSoundId;
	int victorySoundId;

	/**
	 * Screen-shake strength in frames; drawFrame offsets the canvas by up to 2.5 times this value
	 * and decrements it by one each frame.
	 */
	float shakeAmount;

	/**
	 * Reused for every piece of drawn text so that per-frame string building does not allocate a
	 * new builder.
	 */
	StringBuilder textBuilder = new StringBuilder(100);

	/**
	 * Enemy tint colours, chosen by day in drawEnemies and wrapping after 21 entries, so day 22
	 * reuses the first colour.
	 */
	final String[] enemyColors = {
	        "#F1C40F",	//yellow	1
	        "#E67E22",	//orange	2
	        "#E74C3C",	//red		3
	        "#F39C12",	//orange	4
	        "#D35400",	//dark orange	5
	        "#C0392B",	//dark red	6
            "#A0D468",	//mint green	7
            "#8CC152",	//green	        8
            "#48CFAD",	//cyan          9
            "#37BC9B",	//sea green     10
            "#4FC1E9",    //blue        11
            "#3BAFDA",    //blue        12
            "#5D9CEC",    //blue        13
            "#4A89DC",    //blue        14
            "#16A085",  //teal        15
            "#2980B9",  //blue        16
            "#34495E",  //dark slate  17
            "#1ABC9C",  //teal        18
            "#C0CF9D",  //pale green  19
            "#53B493",  //green       20
            "#7F8C8D"   //grey        21
	};

	Random random;

    /**
     * Static so that the anonymous threads and LoadTask can reach resources; it is assigned on
     * every construction and is later cast to Activity in nextDay.
     */
    static Context context;

	private SurfaceHolder surfaceHolder;

	private Thread gameThread;

	/**
	 * Starts the music and registers for surface callbacks; loading and the game thread wait until
	 * surfaceCreated.
	 */
	public MainSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
        MainSurfaceView.context = context;

		setFocusable(true);

   		random = new Random();

   		initAudio();
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
	}

	/**
	 * Places walls in every other wall-width column across the arena, each at a random height.
	 * With viewWidth 1000, a 300 margin and a 200-wide wall, (1000 + 600) / 200 / 2 gives 4 walls,
	 * centred at x 0, 400, 800 and 1200. Needs wallBitmap, playerBitmaps and the player position,
	 * so it must run after loading and after resetPlayer.
	 */
	public void initWalls() {
		walls = new Wall[(viewWidth + wallMarginX * 2) / wallBitmap.getWidth() / 2];
		for (int i = 0; i < walls.length; i++) {
			walls[i] = new Wall();

			walls[i].x =
					-wallMarginX + wallBitmap.getWidth() * (i * 2 + 1) + wallBitmap.getWidth() / 2F;
			walls[i].y =
					-wallMarginY + random.nextInt(viewHeight + wallMarginY * 2 -
                            wallBitmap.getHeight()) + wallBitmap.getHeight() / 2F;

			// Re-rolls only the height until the wall no longer overlaps the player's rectangle,
			// so the player never starts inside a wall; x is recomputed to the same column value
			// each time.
			while (rectsOverlap(
					walls[i].x - wallBitmap.getWidth() / 2F,
					walls[i].y - wallBitmap.getHeight() / 2F,
					wallBitmap.getWidth(),
					wallBitmap.getHeight(),
					player.x - playerBitmaps[0].getWidth() / 2F,
					player.y - playerBitmaps[0].getHeight() / 2F,
					playerBitmaps[0].getWidth(),
					playerBitmaps[0].getHeight())) {
				walls[i].x =
						-wallMarginX + wallBitmap.getWidth() * (i * 2 + 1) +
								wallBitmap.getWidth() / 2F;
				walls[i].y =
						-wallMarginY + random.nextInt(viewHeight + wallMarginY * 2 -
                                wallBitmap.getHeight()) + wallBitmap.getHeight() / 2F;
			}
		}
	}

	/**
	 * Half-open test: the left and top edges count as inside, the right and bottom do not, and an
	 * empty or inverted rectangle contains no point.
	 */
	public boolean pointInRect(
			float x1, float y1, float x2, float y2,
			float pointX, float pointY) {

		if (x1 >= x2 || y1 >= y2) {
			return false;
		}

		return (pointX >= x1 && pointX < x2 && pointY >= y1 && pointY < y2);
	}

	/**
	 * Axis-aligned overlap with inclusive edges, so rectangles that only touch count as
	 * overlapping: a 10-wide box at x 0 and a box at x 10 give 0 + 10 >= 10, which is true.
	 */
	public boolean rectsOverlap(
			float x1, float y1, float width1, float height1,
			float x2, float y2, float width2, float height2) {
		return (width1 + x1 >= x2 && x1 <= width2 + x2
				&& height1 + y1 >= y2 && y1 <= height2 + y2);
	}

	/**
	 * Music loops from construction on; the SoundPool mixes up to 10 effect streams, and the three
	 * loaded IDs are used by play() calls during the round.
	 */
	void initAudio() {
		music = MediaPlayer.create(context, R.raw.jethro_on_the_run);
		music.setVolume(1, 1);
		music.setLooping(true);
		music.start();

		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		fireSoundId = soundPool.load(context, R.raw.firing, 1);
		hitSoundId = soundPool.load(context, R.raw.enemy_hit, 1);
		victorySoundId = soundPool.load(context, R.raw.complete, 1);
	}

	/**
	 * Moves each live shell 1% of viewWidth per frame along its angle, for example 10 px at a
	 * width of 1000. Shells still counting down an explosion, or already spent, are skipped.
	 */
	public void updateShells() {
		int shellCount = shells.length;
		for (int i = 0; i < shellCount; i++) {
			if (shells[i].explosionTimer > 0 || shells[i].spent) {
				continue;
			}

			float v = viewWidth * 0.01F;
			shells[i].x += v * Math.cos(shells[i].angle);
			shells[i].y += v * Math.sin(shells[i].angle);

			// Retires a shell once it leaves the camera's view around the player, plus one
			// shell-bitmap size, so off-screen shells stop moving and stop hitting things.
			if (shells[i].x < player.x - viewWidth / 2F - shellBitmaps[0].getWidth() ||
					shells[i].x > player.x + viewWidth / 2F + shellBitmaps[0].getWidth() ||
					shells[i].y < player.y - viewHeight / 2F - shellBitmaps[0].getHeight() ||
					shells[i].y > player.y + viewHeight / 2F + shellBitmaps[0].getHeight()) {
				shells[i].spent = true;
			}
		}
	}

	/**
	 * Moves every live enemy on its own x and y axis each frame, turns turrets toward a nearby
	 * player, and handles destruction. It runs even when no round is playing, so enemies keep
	 * roaming behind the start screen.
	 */
	public void updateEnemies() {
		int enemyCount = enemies.length;
		for (int i = 0; i < enemyCount; i++) {
			if (enemies[i].destroyed) {
				continue;
			}

			if (enemies[i].hitTimer > 0) {
				enemies[i].hitTimer--;
			}

			// The position before this frame's move; it is kept so the heading can be taken from
			// the actual displacement later.
			float initX = enemies[i].x;
			float initY = enemies[i].y;

			boolean blocked;

			// Bounces off the arena margins by flipping the direction flags before the move is
			// tried.
			if (enemies[i].x < -wallMarginX) {
				enemies[i].movingLeft = false;
			}
			if (enemies[i].x > viewWidth + wallMarginX) {
				enemies[i].movingLeft = true;
			}
			if (enemies[i].y < -wallMarginY) {
				enemies[i].movingUp = false;
			}
			if (enemies[i].y > viewHeight + wallMarginY) {
				enemies[i].movingUp = true;
			}

			// Each axis is tried separately against every wall, so an enemy blocked in x can still
			// slide in y.
			if (enemies[i].movingLeft) {
				float xLoc = enemies[i].x - enemies[i].speedX;
				blocked = false;
				for (int w = 0; w < walls.length; w++) {
					if (rectsOverlap(
							walls[w].x - wallBitmap.getWidth() / 2F,
							walls[w].y - wallBitmap.getHeight() / 2F,
							wallBitmap.getWidth(),
							wallBitmap.getHeight(),
							xLoc - enemyBitmaps[0].getWidth() / 2F,
							enemies[i].y - enemyBitmaps[0].getHeight() / 2F,
							enemyBitmaps[0].getWidth(),
							enemyBitmaps[0].getHeight())) {
						blocked = true;
						break;
					}
				}

				if (!blocked) {
					enemies[i].x = xLoc;
				}

				enemies[i].stepsX++;
				// After a block or 100 steps, a new speed of 1 to 6 times 0.00055 of viewWidth is
				// drawn, which is 0.55 to 3.3 px per frame at a width of 1000. The direction is
				// re-rolled only when last frame's heading was not within 45° of straight left
				// (±180°).
				if (blocked || enemies[i].stepsX >= 100) {
					enemies[i].speedX = (random.nextInt(6) + 1) * 0.00055F * viewWidth;

					if (Math.toDegrees(enemies[i].heading) > -135 && Math.toDegrees(enemies[i].heading) < 135) {
						enemies[i].movingLeft = random.nextBoolean();
					}

					enemies[i].stepsX = 0;
				}
			} else {
				float xLoc = enemies[i].x + enemies[i].speedX;
				blocked = false;
				for (int w = 0; w < walls.length; w++) {
					if (rectsOverlap(
							walls[w].x - wallBitmap.getWidth() / 2F,
							walls[w].y - wallBitmap.getHeight() / 2F,
							wallBitmap.getWidth(),
							wallBitmap.getHeight(),
							xLoc - enemyBitmaps[0].getWidth() / 2F,
							enemies[i].y - enemyBitmaps[0].getHeight() / 2F,
							enemyBitmaps[0].getWidth(),
							enemyBitmaps[0].getHeight())) {
						blocked = true;
						break;
					}
				}

				if (!blocked) {
					enemies[i].x = xLoc;
				}

				enemies[i].stepsX++;
				if (blocked || enemies[i].stepsX >= 100) {
					enemies[i].speedX = (random.nextInt(6) + 1) * 0.00055F * viewWidth;

					// Moving right, the re-roll is allowed only when the heading is outside ±45°
					// of 0°, that is, when the enemy was not already going mostly right.
					if (Math.toDegrees(enemies[i].heading) < -45 || Math.toDegrees(enemies[i].heading) > 45) {
						enemies[i].movingLeft = random.nextBoolean();
					}

					enemies[i].stepsX = 0;
				}
			}

			if (enemies[i].movingUp) {
				float yLoc = enemies[i].y - enemies[i].speedY;
				blocked = false;
				for (int w = 0; w < walls.length; w++) {
					if (rectsOverlap(
							walls[w].x - wallBitmap.getWidth() / 2F,
							walls[w].y - wallBitmap.getHeight() / 2F,
							wallBitmap.getWidth(),
							wallBitmap.getHeight(),
							enemies[i].x - enemyBitmaps[0].getWidth() / 2F,
							yLoc - enemyBitmaps[0].getHeight() / 2F,
							enemyBitmaps[0].getWidth(),
							enemyBitmaps[0].getHeight())) {
						blocked = true;
						break;
					}
				}

				if (!blocked) {
					enemies[i].y = yLoc;
				}

				enemies[i].stepsY++;
				// Screen y grows downward, so moving up means heading near -90°; the re-roll is
				// skipped only within 45° of that angle.
				if (blocked || enemies[i].stepsY >= 100) {
					enemies[i].speedY = (random.nextInt(6) + 1) * 0.00055F * viewWidth;

					if (Math.toDegrees(enemies[i].heading) < -135 ||
							Math.toDegrees(enemies[i].heading) > -45) {
						enemies[i].movingUp = random.nextBoolean();
					}

					enemies[i].stepsY = 0;
				}
			} else {
				float yLoc = enemies[i].y + enemies[i].speedY;
				blocked = false;
				for (int w = 0; w < walls.length; w++) {
					if (rectsOverlap(
							walls[w].x - wallBitmap.getWidth() / 2F,
							walls[w].y - wallBitmap.getHeight() / 2F,
							wallBitmap.getWidth(),
							wallBitmap.getHeight(),
							enemies[i].x - enemyBitmaps[0].getWidth() / 2F,
							yLoc - enemyBitmaps[0].getHeight() / 2F,
							enemyBitmaps[0].getWidth(),
							enemyBitmaps[0].getHeight())) {
						blocked = true;
						break;
					}
				}

				if (!blocked) {
					enemies[i].y = yLoc;
				}

				enemies[i].stepsY++;
				if (blocked || enemies[i].stepsY >= 100) {
					enemies[i].speedY = (random.nextInt(6) + 1) * 0.00055F * viewWidth;

					// The down-moving counterpart: the re-roll is skipped only when the heading
					// lies between 45° and 135°, around straight down at 90°.
					if (Math.toDegrees(enemies[i].heading) < 45 || Math.toDegrees(enemies[i].heading) > 135) {
						enemies[i].movingUp = random.nextBoolean();
					}

					enemies[i].stepsY = 0;
				}
			}

			// Within 70% of viewWidth, the turret tracks the player and attackState becomes 1.
			// Nothing in this class sets it back to 0 before the next initEnemies, so the enemy
			// keeps firing from then on.
			if (playing && distance(
					enemies[i].x, enemies[i].y, player.x, player.y) <= viewWidth * 0.7F) {
				enemies[i].turretAngle = Math.atan2(player.y - enemies[i].y, player.x - enemies[i].x);
				enemies[i].attackState = 1;
			}

			// The heading comes from this frame's real movement; if both axes were blocked the
			// displacement is zero and atan2(0, 0) gives 0, so the tank faces right.
			enemies[i].heading = Math.atan2(enemies[i].y - initY, enemies[i].x - initX);

			// Destruction happens here rather than in checkShellHits: it shakes the screen, starts
			// a 240-unit explosion, adds the reward to the score, counts the kill and lets nextDay
			// decide whether the day is complete.
			if (enemies[i].health <= 0) {
				shakeAmount = 10F;

				soundPool.play(hitSoundId, 1, 1, 0, 0, 1);

				enemies[i].explosionTimer = 240;

				MainActivity.gameData.score += enemies[i].reward;
				enemies[i].destroyed = true;

				killCount++;

				nextDay();
			}
		}
	}

	/**
	 * Moves enemy bullets at 0.7% of viewWidth per frame, which is slower than player shells, and
	 * retires them once they leave the camera's view, using the same rule as updateShells.
	 */
	public void updateEnemyBullets() {
		for (int i = 0; i < enemyBullets.length; i++) {
			for (int j = 0; j < enemyBullets[i].length; j++) {
				if (enemyBullets[i][j].explosionTimer > 0 || enemyBullets[i][j].spent) {
					continue;
				}

				float v = viewWidth * 0.007F;
				enemyBullets[i][j].x += v * Math.cos(enemyBullets[i][j].angle);
				enemyBullets[i][j].y += v * Math.sin(enemyBullets[i][j].angle);

				if (enemyBullets[i][j].x < player.x - viewWidth / 2F - bulletBitmaps[0].getWidth() ||
						enemyBullets[i][j].x >
								player.x + viewWidth / 2F + bulletBitmaps[0].getWidth() ||
						enemyBullets[i][j].y <
								player.y - viewHeight / 2F - bulletBitmaps[0].getHeight() ||
						enemyBullets[i][j].y >
								player.y + viewHeight / 2F + bulletBitmaps[0].getHeight()) {
					enemyBullets[i][j].spent = true;
				}
			}
		}
	}

	/**
	 * Picks the closest live enemy that lies inside the visible half-width and half-height around
	 * the player as the auto-aim target, then moves the hull according to the joystick.
	 */
	public void updatePlayer() {
		int enemyCount = enemies.length;
		targetIndex = -1;
		boolean blocked = false;

		// A large starting distance so that the first candidate on screen always replaces it.
		float targetDistance = 1000000000F;

		for (int i = 0; i < enemyCount; i++) {
			if (Math.abs(enemies[i].x - player.x) < viewWidth / 2F &&
					Math.abs(enemies[i].y - player.y) < viewHeight / 2F && !enemies[i].destroyed) {
				float d = distance(
						enemies[i].x, enemies[i].y,
						player.x, player.y);

				if (d < targetDistance) {
					targetIndex = i;
					targetDistance = d;
				}
			}
		}

		if (targetIndex != -1) {
			player.turretAngle = Math.atan2(enemies[targetIndex].y - player.y,
					enemies[targetIndex].x - player.x);
		} else {
			// With no target the turret follows the hull direction.
			player.turretAngle = player.bodyAngle;
		}

		// Dead zone: the player moves or turns only when the knob is at least 1% of viewWidth from
		// the centre, so after a release the knob left 0.1 px off centre changes nothing.
		if (distance(
				joystickCenterX(), joystickCenterY(),
				aimX, aimY) >= viewWidth * 0.01F) {

			float v = 0;

			// Speed is 0.7% of viewWidth while a finger is down, and zero otherwise, so without a
			// drag the hull can only rotate.
			if (dragging) {
				v = viewWidth * 0.007F;
			}

			player.bodyAngle = Math.atan2(aimY - joystickCenterY(), aimX - joystickCenterX());

			float xLoc = (float) (player.x + v * Math.cos(player.bodyAngle));
			// The target x must stay inside the arena margins and must clear every wall. x is
			// applied before y is tested, so the player slides along a wall instead of stopping.
			if (xLoc >= -wallMarginX && xLoc <= viewWidth + wallMarginX) {
				blocked = false;
				for (int w = 0; w < walls.length; w++) {
					if (rectsOverlap(
							walls[w].x - wallBitmap.getWidth() / 2F,
							walls[w].y - wallBitmap.getHeight() / 2F,
							wallBitmap.getWidth(),
							wallBitmap.getHeight(),
							xLoc - playerBitmaps[0].getWidth() / 2F,
							player.y - playerBitmaps[0].getHeight() / 2F,
							playerBitmaps[0].getWidth(),
							playerBitmaps[0].getHeight())) {
						blocked = true;
						break;
					}
				}

				if (!blocked) {
					player.x = xLoc;
				}
			}

			float yLoc = (float) (player.y + v * Math.sin(player.bodyAngle));
			if (yLoc >= -wallMarginY && yLoc <= viewHeight + wallMarginY) {
				blocked = false;
				for (int w = 0; w < walls.length; w++) {
					if (rectsOverlap(
							walls[w].x - wallBitmap.getWidth() / 2F,
							walls[w].y - wallBitmap.getHeight() / 2F,
							wallBitmap.getWidth(),
							wallBitmap.getHeight(),
							player.x - playerBitmaps[0].getWidth() / 2F,
							yLoc - playerBitmaps[0].getHeight() / 2F,
							playerBitmaps[0].getWidth(),
							playerBitmaps[0].getHeight())) {
						blocked = true;
						break;
					}
				}

				if (!blocked) {
					player.y = yLoc;
				}
			}
		}
	}

	/**
	 * Draws one frame. The world layer is drawn under a shake and clip transform with the camera
	 * offset, the HUD layer is drawn in screen space after the restore, and then whichever overlay
	 * is active. It also advances the hit, shake, victory and defeat countdowns, so the speed of
	 * those timers is tied to the frame rate.
	 */
	public void drawFrame(Canvas canvas) {

		canvas.save();

        // The shake from a player hit is as wide as the remaining hitTimer, so a fresh hit at 30
        // moves the canvas by up to 30 px and settles over 30 frames.
        if (player.hitTimer > 0) {
            canvas.translate((random.nextFloat() - 0.5F) * 2F * player.hitTimer,
                    (random.nextFloat() - 0.5F) * 2F * player.hitTimer);
            player.hitTimer--;
        }
        if (shakeAmount > 0) {
            canvas.translate((random.nextFloat() - 0.5F) * 5F * shakeAmount,
                    (random.nextFloat() - 0.5F) * 5F * shakeAmount);
            shakeAmount--;
        }

		canvas.clipRect(0, 0, viewWidth, viewHeight, Region.Op.INTERSECT);

		// The camera offset: subtracting it from a world position places the player at the centre
		// of the view.
		float offsetX = player.x - viewWidth / 2F;
		float offsetY = player.y - viewHeight / 2F;

		drawBackground(canvas, offsetX, offsetY);
		drawEnemies(canvas, offsetX, offsetY);

		if (playing) {
			drawPlayer(canvas, offsetX, offsetY);
			drawEnemyBullets(canvas, offsetX, offsetY);
			drawShells(canvas, offsetX, offsetY);
			drawJoystick(canvas);
		}

		// Restoring here removes the shake and clip before the HUD, so text and the minimap stay
		// steady.
		canvas.restore();

		drawHud(canvas);
		drawMinimap(canvas);

		// Start screen, shown only when no round is live and neither result overlay is still
		// counting down.
		if (!playing && victoryTimer == 0 && defeatTimer == 0) {
			canvas.drawBitmap(startButton,
					(viewWidth - startButton.getWidth()) / 2F,
					(viewHeight - startButton.getHeight()) / 2F, null);

			strokePaint.setColor(getResources().getColor(R.color.black));
			textPaint.setColor(getResources().getColor(R.color.gold));
			strokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.8F);
			textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.8F);
			strokePaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextAlign(Paint.Align.CENTER);

			textBuilder.setLength(0);
			textBuilder.append(context.getString(R.string.how_to));
			// Each text line is drawn twice, first with the black stroke paint and then with the
			// fill, which gives outlined text.
			canvas.drawText(textBuilder.toString(),
					viewWidth / 2F,
					viewHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 5.5F,
					strokePaint);
			canvas.drawText(textBuilder.toString(),
					viewWidth / 2F,
					viewHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 5.5F,
					textPaint);

			strokePaint.setColor(getResources().getColor(R.color.black));
			textPaint.setColor(getResources().getColor(R.color.white));

			textBuilder.setLength(0);
			textBuilder.append(context.getString(R.string.how_to_detail_1));
			canvas.drawText(textBuilder.toString(),
					viewWidth / 2F,
					viewHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 4F,
					strokePaint);
			canvas.drawText(textBuilder.toString(),
					viewWidth / 2F,
					viewHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 4F,
					textPaint);

			textBuilder.setLength(0);
			textBuilder.append(context.getString(R.string.how_to_detail_2));
			canvas.drawText(textBuilder.toString(),
					viewWidth / 2F,
					viewHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 2.5F,
					strokePaint);
			canvas.drawText(textBuilder.toString(),
					viewWidth / 2F,
					viewHeight - getResources().getDimensionPixelSize(R.dimen.myFontSize) * 2.5F,
					textPaint);
		}

		// The victory text grows from 1x at victoryTimer 100 to 1.99x at 1. Each spark ring
		// expands by 0.5% of viewHeight per frame and fades over its last 50 frames.
		if (victoryTimer > 0) {
			textPaint.setColor(getResources().getColor(R.color.sunflower));
			strokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) *
                    ((100 - victoryTimer) * 0.01F + 1F));
			textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) *
                    ((100 - victoryTimer) * 0.01F + 1F));
			strokePaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextAlign(Paint.Align.CENTER);

			textBuilder.setLength(0);
			textBuilder.append(context.getString(R.string.victory));
			canvas.drawText(textBuilder.toString(),
					viewWidth / 2F,
					viewHeight / 2F,
					strokePaint);
			canvas.drawText(textBuilder.toString(),
					viewWidth / 2F,
                    viewHeight / 2F,
					textPaint);

			for (int i = 0; i < sparkPoints.length; i++) {
			    for (int j = 0; j < 60; j++) {
                    if (j % 2 == 0) {
                        particlePaint.setColor(getResources().getColor(R.color.carrot));
                    } else {
                        particlePaint.setColor(getResources().getColor(R.color.sunflower));
                    }

                    if (victoryTimer < 50) {
                    	particlePaint.setAlpha(victoryTimer);
					}

                    // 60 particles spaced 6° apart make a full ring. setColor also resets alpha,
                    // which is why the fade alpha is set again for every particle.
                    double rad = Math.toRadians(j * 6);
                    float x = (float)(sparkPoints[i].x + viewHeight * 0.005F * (100 - victoryTimer) * Math.cos(rad));
                    float y = (float)(sparkPoints[i].y + viewHeight * 0.005F * (100 - victoryTimer) * Math.sin(rad));
                    canvas.drawRect(x, y, x + 20, y + 20, particlePaint);
			    }
			}

			victoryTimer--;
		}

		// Defeat text is drawn at a fixed three times the font size for 100 frames.
		if (defeatTimer > 0) {
			textPaint.setColor(getResources().getColor(R.color.carrot));
			strokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 3F);
			textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 3F);
			strokePaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextAlign(Paint.Align.CENTER);

			textBuilder.setLength(0);
			textBuilder.append(context.getString(R.string.defeat));
			canvas.drawText(textBuilder.toString(),
					viewWidth / 2F,
					viewHeight / 2F,
					strokePaint);
			canvas.drawText(textBuilder.toString(),
					viewWidth / 2F,
					viewHeight / 2F,
					textPaint);

			defeatTimer--;
		}
	}

	/**
	 * Aims a shell from the player at the given enemy's current position; -1 means no target and
	 * does nothing. Each shell gets 60 random particle speeds of 0 to 9 plus 0.1% of viewHeight,
	 * which its explosion uses later.
	 */
	public void fireShell(int index) {
		if (index == -1) {
			return;
		}

		soundPool.play(fireSoundId, 1, 1, 0, 0, 1);

		shells[nextShellIndex].x = player.x;
		shells[nextShellIndex].y = player.y;

		shells[nextShellIndex].angle =
				Math.atan2(enemies[index].y - shells[nextShellIndex].y,
						enemies[index].x - shells[nextShellIndex].x);

		shells[nextShellIndex].spent = false;

		shells[nextShellIndex].particleSpeeds = new int[60];
		for (int i = 0; i < 60; i++) {
			shells[nextShellIndex].particleSpeeds[i] = random.nextInt(10) + (int) (viewHeight * 0.001F);
		}

		nextShellIndex = (nextShellIndex + 1) % shells.length;
	}

	/**
	 * Called every 3 s by the enemy-fire thread: each live enemy in attack state fires one bullet
	 * from its 30-slot ring, aimed at where the player is now.
	 */
	public void enemyFire() {
		for (int i = 0; i < enemies.length; i++) {

			if (enemies[i].destroyed || enemies[i].attackState != 1) {
				continue;
			}

			enemyBullets[i][enemyBulletIndex[i]].x = enemies[i].x;
			enemyBullets[i][enemyBulletIndex[i]].y = enemies[i].y;

			enemyBullets[i][enemyBulletIndex[i]].angle =
					Math.atan2(player.y - enemies[i].y,
							player.x - enemies[i].x);

			enemyBullets[i][enemyBulletIndex[i]].spent = false;

			enemyBullets[i][enemyBulletIndex[i]].particleSpeeds = new int[60];
			for (int j = 0; j < 60; j++) {
				enemyBullets[i][enemyBulletIndex[i]].particleSpeeds[j] =
						random.nextInt(10) + (int) (viewHeight * 0.001F);
			}

			enemyBulletIndex[i] = (enemyBulletIndex[i] + 1) % enemyBullets[i].length;
		}
	}

	/**
	 * Tests each shell against every live enemy and then every wall. Marking the shell spent on
	 * the first hit keeps a single shell from damaging several enemies in the same frame.
	 */
	void checkShellHits() {
		for (int i = 0; i < shells.length; i++) {
			float offsetX = shellBitmaps[0].getWidth() / 2F;
			float offsetY = shellBitmaps[0].getHeight() / 2F;
			float x1 = shells[i].x - offsetX;
			float y1 = shells[i].y - offsetY;

			for (int j = 0; j < enemies.length; j++) {
				if (!shells[i].spent && !enemies[j].destroyed &&
						rectsOverlap(x1, y1, shellBitmaps[0].getWidth(), shellBitmaps[0].getHeight(),
								enemies[j].x - enemyBitmaps[0].getWidth() / 2F,
								enemies[j].y - enemyBitmaps[0].getHeight() / 2F,
								enemyBitmaps[0].getWidth(),
								enemyBitmaps[0].getHeight())) {
					shells[i].spent = true;
					shells[i].explosionTimer = 240;
					// An enemy hit flashes for 10 frames and loses one health point, never going
					// below zero. The kill itself is handled later in updateEnemies.
					if (enemies[j].health > 0) {
						enemies[j].hitTimer = 10;
						enemies[j].health = (enemies[j].health - 1 >= 0) ? enemies[j].health - 1 : 0;
					}
				}
			}

			for (int j = 0; j < walls.length; j++) {
				if (!shells[i].spent &&
						rectsOverlap(x1, y1, shellBitmaps[0].getWidth(), shellBitmaps[0].getHeight(),
								walls[j].x - wallBitmap.getWidth() / 2F,
								walls[j].y - wallBitmap.getHeight() / 2F,
								wallBitmap.getWidth(),
								wallBitmap.getHeight())) {
					shells[i].spent = true;
					shells[i].explosionTimer = 240;
					soundPool.play(hitSoundId, 1, 1, 0, 0, 1);
				}
			}
		}
	}

	/**
	 * Body contact with any live enemy costs one health point and starts 30 frames of
	 * invulnerability. While hitTimer is nonzero the check is skipped entirely, so overlapping
	 * several enemies costs only one point.
	 */
	void checkEnemyContact() {
		if (player.hitTimer != 0) {
			return;
		}

		int enemyCount = enemies.length;
		for (int i = 0; i < enemyCount; i++) {
			float offsetX = enemyBitmaps[0].getWidth() / 2F;
			float offsetY = enemyBitmaps[0].getHeight() / 2F;

			if (!enemies[i].destroyed &&
					rectsOverlap(enemies[i].x - offsetX, enemies[i].y - offsetY,
							enemyBitmaps[0].getWidth(),
							enemyBitmaps[0].getHeight(),
							player.x - playerBitmaps[0].getWidth() / 2F,
							player.y - playerBitmaps[0].getHeight() / 2F,
							playerBitmaps[0].getWidth(),
							playerBitmaps[0].getHeight())) {
				if (player.health > 0) {

					player.hitTimer = 30;

					player.health = (player.health - 1 >= 0) ? player.health - 1 : 0;

					soundPool.play(hitSoundId, 1, 1, 0, 0, 1);
				}
			}
		}
	}

	/**
	 * A bullet can hit the player only while hitTimer is zero. During invulnerability the else
	 * branch still runs, so the bullet passes through the player and can still burst on a wall.
	 */
	void checkEnemyBulletHits() {
		for (int i = 0; i < enemyBullets.length; i++) {
			for (int j = 0; j < enemyBullets[i].length; j++) {
				float offsetX = bulletBitmaps[0].getWidth() / 2F;
				float offsetY = bulletBitmaps[0].getHeight() / 2F;
				float x1 = enemyBullets[i][j].x - offsetX;
				float y1 = enemyBullets[i][j].y - offsetY;

				if (!enemyBullets[i][j].spent) {
					if (player.hitTimer == 0 &&
							rectsOverlap(x1, y1, bulletBitmaps[0].getWidth(), bulletBitmaps[0].getHeight(),
									player.x - playerBitmaps[0].getWidth() / 2F,
									player.y - playerBitmaps[0].getHeight() / 2F,
									playerBitmaps[0].getWidth(),
									playerBitmaps[0].getHeight())) {
						enemyBullets[i][j].spent = true;
						enemyBullets[i][j].explosionTimer = 240;
						if (player.health > 0) {
							player.hitTimer = 30;
							player.health = (player.health - 1 >= 0) ? player.health - 1 : 0;
							soundPool.play(hitSoundId, 1, 1, 0, 0, 1);
						}
					} else {
						for (int w = 0; w < walls.length; w++) {
							if (rectsOverlap(x1, y1, bulletBitmaps[0].getWidth(), bulletBitmaps[0].getHeight(),
									walls[w].x - wallBitmap.getWidth() / 2F,
									walls[w].y - wallBitmap.getHeight() / 2F,
									wallBitmap.getWidth(),
									wallBitmap.getHeight())) {
								enemyBullets[i][j].spent = true;
								enemyBullets[i][j].explosionTimer = 240;
								soundPool.play(hitSoundId, 1, 1, 0, 0, 1);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Advances the day once killCount reaches killsPerDay, with the day capped at 999. It ends the
	 * round and starts the 100-frame victory overlay, then loads the next background on a new
	 * thread so that decoding does not stall the frame loop.
	 */
	public void nextDay() {
		if (MainActivity.gameData.day >= 999 || killCount < killsPerDay) {
			return;
		}

		soundPool.play(victorySoundId, 0.8F, 0.8F, 0, 0, 1);

		MainActivity.gameData.day++;
		killCount = 0;
		playing = false;
		victoryTimer = 100;

        (new Thread(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;

                // The background is chosen by day, cycling through backgroundIds. It is scaled to
                // a square one pixel wider than viewWidth, so adjacent tiles placed viewWidth
                // apart overlap by a pixel.
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                        backgroundIds[(MainActivity.gameData.day - 1) % backgroundIds.length],
                        options);

                if (bitmap != null) {
                    Bitmap temp = Bitmap.createScaledBitmap(
                            bitmap,
                            viewWidth + 1,
                            viewWidth + 1,
                            true);
                    if (!bitmap.isRecycled() && bitmap != temp) {
                        bitmap.recycle();
                    }

                    // The copy is stored in RGB_565, which uses fewer bytes per pixel than the
                    // scaled source. The source is recycled unless the copy returned the same
                    // object.
                    background = temp.copy(Bitmap.Config.RGB_565, true);
                    if (!temp.isRecycled() && temp != background) {
                        temp.recycle();
                    }

                    System.gc();
                }
            }
        })).start();

		// Runs after the increment, so the milestone callback fires on days 6, 11, 16 and so on.
		// It runs on the UI thread because this method is called from the game thread.
		if ((MainActivity.gameData.day - 1) % 5 == 0 && IntroActivity.milestoneHandler != null) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IntroActivity.milestoneHandler.onMilestone();
				}
			});
		}
	}

	/**
	 * Tiles the background in square cells of side viewWidth, three rows high and two columns
	 * wide, choosing the extra column on the side nearest the player. Then it draws the walls and,
	 * during play, the arena border.
	 */
	void drawBackground(Canvas canvas, float offsetX, float offsetY) {
		// i and j are floor indices of the tile holding the player. The cast truncates toward
		// zero, so negative positions subtract one: x -300 at width 1000 gives 0, then -1, which
		// is the tile spanning -1000 to 0.
		float i = (int)(player.x / viewWidth);
		if (player.x < 0) { --i; }
		float j = (int)(player.y / viewWidth);
		if (player.y < 0) { --j; }
		// Pick the extra tile column on the side of the tile half the player is in
		boolean inLeftHalf =
				(player.x >= 0 && player.x % viewWidth < viewWidth / 2F) ||
				(player.x < 0 && player.x % viewWidth < -viewWidth / 2F);

		if (inLeftHalf) {
			canvas.drawBitmap(background, -offsetX + viewWidth * (i - 1),
					-offsetY + viewWidth * (j - 1), null);
			canvas.drawBitmap(background, -offsetX + viewWidth * (i - 1),
					-offsetY + viewWidth * j, null);
			canvas.drawBitmap(background, -offsetX + viewWidth * (i - 1),
					-offsetY + viewWidth * (j + 1), null);
		}

		canvas.drawBitmap(background, -offsetX + viewWidth * i, -offsetY + viewWidth * (j - 1), null);
		canvas.drawBitmap(background, -offsetX + viewWidth * i, -offsetY + viewWidth * j, null);
		canvas.drawBitmap(background, -offsetX + viewWidth * i, -offsetY + viewWidth * (j + 1), null);

		if (!inLeftHalf) {
			canvas.drawBitmap(background, -offsetX + viewWidth * (i + 1), -offsetY + viewWidth * (j - 1), null);
			canvas.drawBitmap(background, -offsetX + viewWidth * (i + 1), -offsetY + viewWidth * j, null);
			canvas.drawBitmap(background, -offsetX + viewWidth * (i + 1), -offsetY + viewWidth * (j + 1), null);
		}

		for (int k = 0; k < walls.length; k++) {
			canvas.drawBitmap(wallBitmap,
					walls[k].x - wallBitmap.getWidth() / 2F - offsetX,
					walls[k].y - wallBitmap.getHeight() / 2F - offsetY, null);
		}

		// The border is drawn twice over the arena bounds: a wide translucent stroke, then a thin
		// opaque one on top.
		if (playing) {
			outlinePaint.setStrokeWidth(60);
			outlinePaint.setAlpha(100);
			canvas.drawRect(
					-wallMarginX - offsetX,
					-wallMarginY - offsetY,
					viewWidth + wallMarginX - offsetX,
					viewHeight + wallMarginY - offsetY,
					outlinePaint);

			outlinePaint.setStrokeWidth(10);
			outlinePaint.setAlpha(255);
			canvas.drawRect(
					-wallMarginX - offsetX,
					-wallMarginY - offsetY,
					viewWidth + wallMarginX - offsetX,
					viewHeight + wallMarginY - offsetY,
					outlinePaint);
		}
	}

	/**
	 * Live shells are drawn rotated to their flight angle, with one of the first two shell frames
	 * picked at random each frame for flicker. Spent shells with time left are drawn as a burst.
	 */
	void drawShells(Canvas canvas, float offsetX, float offsetY) {
		int shellCount = shells.length;
		for (int i = 0; i < shellCount; i++) {
			if (!shells[i].spent) {
				double theta = (shells[i].angle < 0) ?
						Math.toDegrees(shells[i].angle) + 360 : Math.toDegrees(shells[i].angle);
				float x1 = shells[i].x - offsetX;
				float y1 = shells[i].y - offsetY;

				canvas.save();

				canvas.rotate((float) theta, x1, y1);

				canvas.drawBitmap(shellBitmaps[random.nextInt(2)],
						x1 - shellBitmaps[0].getWidth() / 2F,
						y1 - shellBitmaps[0].getHeight() / 2F, null);

				canvas.restore();

			} else if (shells[i].explosionTimer > 0) {
			    for (int j = 0; j < 60; j++) {
                    if (j % 2 == 0) {
                        particlePaint.setColor(getResources().getColor(R.color.carrot));
                    } else {
                        particlePaint.setColor(getResources().getColor(R.color.sunflower));
                    }

                    if (shells[i].explosionTimer < 120) {
                        particlePaint.setAlpha(shells[i].explosionTimer);
                    }

                    double rad = Math.toRadians(j * 6);
                    // Particles drift outward at viewHeight × 0.00005 × speed per unit of elapsed
                    // timer. With viewHeight 1000 and speed 5, the last frame, at timer 4, puts a
                    // particle 1000 × 0.00005 × 5 × 236 = 59 px out.
                    float x = (float)(shells[i].x -
							offsetX + viewHeight * 0.00005F * shells[i].particleSpeeds[j] * (240 - shells[i].explosionTimer) * Math.cos(rad));
                    float y = (float)(shells[i].y -
							offsetY + viewHeight * 0.00005F * shells[i].particleSpeeds[j] * (240 - shells[i].explosionTimer) * Math.sin(rad));
                    canvas.drawRect(x, y, x + 10, y + 10, particlePaint);
                }

				// Stepping by 4 from 240 ends the burst in 60 frames, and alpha fades over the
				// last 30 of them, below 120.
				shells[i].explosionTimer -= 4;
			}
		}
	}

	/**
	 * Draws each live enemy as a hull rotated to its heading and a turret rotated to turretAngle,
	 * both multiplied by the day's tint. Destroyed enemies then get an explosion and a floating
	 * score label.
	 */
	void drawEnemies(Canvas canvas, float offsetX, float offsetY) {
	    int enemyCount = enemies.length;
        for (int i = 0; i < enemyCount; i++) {
		    if (!enemies[i].destroyed) {
		        double theta = (enemies[i].heading < 0) ?
		                Math.toDegrees(enemies[i].heading) + 360 : Math.toDegrees(enemies[i].heading);
		        float x1 = enemies[i].x - offsetX;
		        float y1 = enemies[i].y - offsetY;

		        tintPaint.setColorFilter(new PorterDuffColorFilter(
		                Color.parseColor(enemyColors[(MainActivity.gameData.day - 1) % enemyColors.length]),
		                PorterDuff.Mode.MULTIPLY));

                canvas.save();

                canvas.rotate((float) theta, x1, y1);

                // Index 0 is drawn as the hull and index 1 as the turret, so the tank resource
                // list needs at least two entries.
                canvas.drawBitmap(enemyBitmaps[0],
                        x1 - enemyBitmaps[0].getWidth() / 2F,
                        y1 - enemyBitmaps[0].getHeight() / 2F,
                        tintPaint);

                theta = (enemies[i].turretAngle < 0) ?
						Math.toDegrees(enemies[i].turretAngle) + 360 : Math.toDegrees(enemies[i].turretAngle);

		        canvas.restore();

		        canvas.save();

		        canvas.rotate((float) theta, x1, y1);

                canvas.drawBitmap(enemyBitmaps[1],
                        x1 - enemyBitmaps[1].getWidth() / 2F,
                        y1 - enemyBitmaps[1].getHeight() / 2F, tintPaint);

		        canvas.restore();
            }
		}

        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i].destroyed && enemies[i].explosionTimer > 0) {
                for (int j = 0; j < 60; j++) {
                    if (j % 2 == 0) {
                        particlePaint.setColor(getResources().getColor(R.color.carrot));
                    } else {
                        particlePaint.setColor(getResources().getColor(R.color.sunflower));
                    }

                    if (enemies[i].explosionTimer < 120) {
                        particlePaint.setAlpha(enemies[i].explosionTimer);
                    }

                    double rad = Math.toRadians(j * 6);
                    float x = (float)(enemies[i].x + viewHeight * 0.00005F * enemies[i].particleSpeeds[j] * (240 - enemies[i].explosionTimer) * Math.cos(rad));
                    float y = (float)(enemies[i].y + viewHeight * 0.00005F * enemies[i].particleSpeeds[j] * (240 - enemies[i].explosionTimer) * Math.sin(rad));

                    float x1 = x - offsetX;
                    float y1 = y - offsetY;

                    canvas.drawRect(x1, y1, x1 + 10, y1 + 10, particlePaint);
                }

                textPaint.setColor(getResources().getColor(R.color.gold));
                strokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6F);
                textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.6F);
                strokePaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextAlign(Paint.Align.CENTER);

                // The score label fades with the explosion. Stroke and fill alpha are restored to
                // 255 afterwards because both paints are shared with the HUD.
                if (enemies[i].explosionTimer < 120) {
                    strokePaint.setAlpha(enemies[i].explosionTimer);
                    textPaint.setAlpha(enemies[i].explosionTimer);
                }

                textBuilder.setLength(0);
                textBuilder.append(context.getString(R.string.score)).append(" +").append(((int)enemies[i].reward));
                canvas.drawText(textBuilder.toString(),
                        enemies[i].x - offsetX,
                        enemies[i].y - offsetY,
                        strokePaint);
                canvas.drawText(textBuilder.toString(),
                        enemies[i].x - offsetX,
                        enemies[i].y - offsetY,
                        textPaint);

                strokePaint.setAlpha(255);
                textPaint.setAlpha(255);

                enemies[i].explosionTimer -= 4;
            }
        }
	}

	/**
	 * Draws enemy bullets the same way drawShells draws shells: rotated, with a randomly chosen
	 * frame, and a 60-frame particle burst once they are spent.
	 */
	void drawEnemyBullets(Canvas canvas, float offsetX, float offsetY) {
		for (int i = 0; i < enemyBullets.length; i++) {
			for (int j = 0; j < enemyBullets[i].length; j++) {
				if (!enemyBullets[i][j].spent) {
					double theta = (enemyBullets[i][j].angle < 0) ?
							Math.toDegrees(enemyBullets[i][j].angle) + 360 : Math.toDegrees(enemyBullets[i][j].angle);
					float x1 = enemyBullets[i][j].x - offsetX;
					float y1 = enemyBullets[i][j].y - offsetY;

					canvas.save();

					canvas.rotate((float) theta, x1, y1);

					canvas.drawBitmap(bulletBitmaps[random.nextInt(2)],
							x1 - bulletBitmaps[0].getWidth() / 2F,
							y1 - bulletBitmaps[0].getHeight() / 2F, null);

					canvas.restore();

				} else if (enemyBullets[i][j].explosionTimer > 0) {
					for (int k = 0; k < 60; k++) {
						if (k % 2 == 0) {
							particlePaint.setColor(getResources().getColor(R.color.carrot));
						} else {
							particlePaint.setColor(getResources().getColor(R.color.sunflower));
						}

						if (enemyBullets[i][j].explosionTimer < 120) {
							particlePaint.setAlpha(enemyBullets[i][j].explosionTimer);
						}

						double rad = Math.toRadians(k * 6);
						float x = (float)(enemyBullets[i][j].x -
								offsetX + viewHeight * 0.00005F * enemyBullets[i][j].particleSpeeds[k] * (240 - enemyBullets[i][j].explosionTimer) * Math.cos(rad));
						float y = (float)(enemyBullets[i][j].y -
								offsetY + viewHeight * 0.00005F * enemyBullets[i][j].particleSpeeds[k] * (240 - enemyBullets[i][j].explosionTimer) * Math.sin(rad));
						canvas.drawRect(x, y, x + 10, y + 10, particlePaint);
					}

					enemyBullets[i][j].explosionTimer -= 4;
				}
			}
		}
	}

	/**
	 * Draws the hull at bodyAngle and the turret at turretAngle around the same centre. The sprite
	 * is half transparent during post-hit invulnerability, and a health bar sits just below it.
	 */
	void drawPlayer(Canvas canvas, float offsetX, float offsetY) {
		double theta = (player.bodyAngle < 0) ?
                Math.toDegrees(player.bodyAngle) + 360 : Math.toDegrees(player.bodyAngle);
		float x1 = player.x - offsetX;
		float y1 = player.y - offsetY;

		if (player.hitTimer > 0) {
			playerPaint.setAlpha(128);
		} else {
			playerPaint.setAlpha(255);
		}

		canvas.save();

		canvas.rotate((float)theta, x1, y1);

		canvas.drawBitmap(playerBitmaps[0],
				x1 - playerBitmaps[0].getWidth() / 2F,
				y1 - playerBitmaps[0].getHeight() / 2F, playerPaint);

		canvas.restore();

		theta = (player.turretAngle < 0) ?
                Math.toDegrees(player.turretAngle) + 360 : Math.toDegrees(player.turretAngle);

		canvas.save();

		canvas.rotate((float)theta, x1, y1);

		canvas.drawBitmap(playerBitmaps[1],
				x1 - playerBitmaps[1].getWidth() / 2F,
				y1 - playerBitmaps[1].getHeight() / 2F, playerPaint);

		canvas.restore();

		// The dark background bar spans the sprite width. The gold bar on top ends at width ×
		// health / maxHealth, and the number is drawn at the end of the gold bar.
		canvas.drawRect(
				x1 - playerBitmaps[0].getWidth() / 2F,
				playerBitmaps[0].getHeight() + y1 + 3F,
				x1 + playerBitmaps[0].getWidth() / 2F,
				playerBitmaps[0].getHeight() + y1 + 13F,
				healthBgPaint);
		canvas.drawRect(
				x1 - playerBitmaps[0].getWidth() / 2F,
				playerBitmaps[0].getHeight() + y1 + 3F,
				playerBitmaps[0].getWidth() * (player.health / player.maxHealth) +
						(x1 - playerBitmaps[0].getWidth() / 2F),
				playerBitmaps[0].getHeight() + y1 + 13F,
                healthPaint);

		textPaint.setColor(getResources().getColor(R.color.white));
		strokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.3F);
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.3F);
		strokePaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextAlign(Paint.Align.CENTER);

		textBuilder.setLength(0);
		textBuilder.append(player.health);
		canvas.drawText(textBuilder.toString(),
				x1 - playerBitmaps[0].getWidth() / 2F +
						playerBitmaps[0].getWidth() * (player.health / player.maxHealth),
                playerBitmaps[0].getHeight() + y1 + 13F,
                strokePaint);
		canvas.drawText(textBuilder.toString(),
				x1 - playerBitmaps[0].getWidth() / 2F +
						playerBitmaps[0].getWidth() * (player.health / player.maxHealth),
				y1 + playerBitmaps[0].getHeight() + 13F,
                textPaint);
	}

	/**
	 * The ring and its translucent fill sit at the anchor with radius 10% of viewHeight; the knob
	 * is a smaller solid circle at the aim point.
	 */
	void drawJoystick(Canvas canvas) {
		joystickPaint.setColor(getResources().getColor(R.color.silver));
		joystickPaint.setStrokeWidth(viewHeight * 0.01F);
		joystickPaint.setStyle(Paint.Style.STROKE);

		canvas.drawCircle(
                joystickCenterX(),
                joystickCenterY(),
                joystickRadius(),
                joystickPaint);

		joystickPaint.setARGB(50, 189, 195, 199);
		joystickPaint.setStyle(Paint.Style.FILL);
		
		canvas.drawCircle(joystickCenterX(), joystickCenterY(), joystickRadius(), joystickPaint);

		joystickPaint.setColor(getResources().getColor(R.color.silver));
		canvas.drawCircle(aimX, aimY, viewHeight * 0.04F, joystickPaint);
	}

	/**
	 * Scales the whole arena, margins included, into a box 30% of viewWidth wide and five font
	 * heights tall below the HUD. With a 1600-px arena and a width of 1000, the x scale is 300 /
	 * 1600, so an enemy at -300 maps to 0.
	 */
	void drawMinimap(Canvas canvas) {
		if (!playing) {
			return;
		}

		canvas.drawRect(0,
				getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.9F,
				viewWidth * 0.3F,
				getResources().getDimensionPixelSize(R.dimen.myFontSize) * 6.9F,
				minimapPaint);

		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].destroyed) {
				continue;
			}

			float x = (enemies[i].x + wallMarginX) * (viewWidth * 0.3F / (wallMarginX * 2 + viewWidth));
            float y = (enemies[i].y + wallMarginY) * (getResources().getDimensionPixelSize(R.dimen.myFontSize) * 5F / (wallMarginY * 2 + viewHeight)) +
					getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.9F;
			canvas.drawRect(x - 10,
					y - 10,
					x + 10,
					y + 10,
					enemyDotPaint);
		}

        float x = (player.x + wallMarginX) * (viewWidth * 0.3F / (wallMarginX * 2 + viewWidth));
        float y = (player.y + wallMarginY) * (getResources().getDimensionPixelSize(R.dimen.myFontSize) * 5F / (wallMarginY * 2 + viewHeight)) +
          getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.9F;
        canvas.drawRect(x - 10,
                y - 10,
                x + 10,
                y + 10,
                playerDotPaint);
	}

	/**
	 * During play, and while a result overlay is still counting, shows the day, the score and a
	 * kill-progress bar; 3 of 8 kills fills 37.5% of the width. Otherwise it shows the large app
	 * title.
	 */
	void drawHud(Canvas canvas) {
		if (playing || victoryTimer != 0 || defeatTimer != 0) {
            textPaint.setColor(getResources().getColor(R.color.white));
            strokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.8F);
            textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.8F);
            strokePaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextAlign(Paint.Align.CENTER);

            textBuilder.setLength(0);
            textBuilder.append(MainActivity.gameData.day).append(" ").append(context.getString(R.string.day));
            canvas.drawText(textBuilder.toString(),
                    viewWidth / 2F,
                    getResources().getDimensionPixelSize(R.dimen.myFontSize) * 2.2F,
                    strokePaint);
            canvas.drawText(textBuilder.toString(),
                    viewWidth / 2F,
                    getResources().getDimensionPixelSize(R.dimen.myFontSize) * 2.2F,
                    textPaint);

            textPaint.setColor(getResources().getColor(R.color.gold));
            strokePaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setTextAlign(Paint.Align.RIGHT);

            textBuilder.setLength(0);
            textBuilder.append(MainActivity.gameData.score);
            canvas.drawText(textBuilder.toString(),
                    viewWidth * 0.95F,
                    getResources().getDimensionPixelSize(R.dimen.myFontSize) * 2.2F,
                    strokePaint);
            canvas.drawText(textBuilder.toString(),
                    viewWidth * 0.95F,
                    getResources().getDimensionPixelSize(R.dimen.myFontSize) * 2.2F,
                    textPaint);

            canvas.drawRect(0, 0,
                    viewWidth,
                    getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.2F,
                    progressBgPaint);
            canvas.drawRect(0, 0,
                    viewWidth * (killCount / (float)(killsPerDay)),
                    getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.2F,
                    progressPaint);

            textPaint.setColor(getResources().getColor(R.color.white));
            strokePaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textBuilder.setLength(0);
            textBuilder.append(killCount).append(" / ").append(killsPerDay);
            canvas.drawText(textBuilder.toString(),
                    viewWidth / 2F,
                    getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.8F,
                    strokePaint);
            canvas.drawText(textBuilder.toString(),
                    viewWidth / 2F,
                    getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.8F,
                    textPaint);
        } else {
			textPaint.setColor(getResources().getColor(R.color.white));
			strokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5F);
			textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 1.5F);
			strokePaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextAlign(Paint.Align.CENTER);

			textBuilder.setLength(0);
			textBuilder.append(context.getString(R.string.app_name));
			canvas.drawText(textBuilder.toString(),
					viewWidth / 2F,
					viewHeight * 0.20F,
					strokePaint);

			canvas.drawText(textBuilder.toString(),
					viewWidth / 2F,
					viewHeight * 0.20F,
					textPaint);
		}
	}

	float distance(float x1, float y1, float x2, float y2) {
		float distanceX = x2 - x1;
		float distanceY = y2 - y1;

		return (float) Math.sqrt((distanceX * distanceX) + (distanceY * distanceY));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the first two pointers are looked at during moves.
		int pointerCount = event.getPointerCount();
		if (pointerCount > 2) {
			pointerCount = 2;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A touch during play makes the joystick float: its centre jumps to the touch
				// point and the pointer that started the touch becomes the steering pointer.
				if (playing) {
                    activePointerId = event.getPointerId(0);

                    anchorX = event.getX();
					anchorY = event.getY();
					aimX = anchorX;
					aimY = anchorY;

					dragging = true;
				} else {
					if (pointInRect(
							(viewWidth - startButton.getWidth()) / 2F,
							(viewHeight - startButton.getHeight()) / 2F,
							(viewWidth + startButton.getWidth()) / 2F,
							(viewHeight + startButton.getHeight()) / 2F,
							event.getX(),
							event.getY())) {

						dragging = false;

						// Each round picks margins of 30%, 40% or 50% of the view size on each
						// axis. The build order matters: walls avoid the reset player, enemies
						// avoid the walls, and the bullet rings are sized from enemies.
						wallMarginX = (int)(viewWidth * (random.nextInt(3) + 3) * 0.1F);
						wallMarginY = (int)(viewHeight * (random.nextInt(3) + 3) * 0.1F);

						resetPlayer();
						initWalls();
						initShells();
						initEnemies();
						initEnemyBullets();

						playing = true;
						killCount = 0;
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < pointerCount; i++) {
					// Only the steering pointer moves the knob. Beyond the ring the knob is
					// clamped onto the circle along the touch angle, so its distance never exceeds
					// joystickRadius.
					if (playing && activePointerId == event.getPointerId(i)) {
					    dragging = true;

						if (distance(
							joystickCenterX(), joystickCenterY(),
							event.getX(i), event.getY(i)) <= joystickRadius()) {
							aimX = event.getX(i);
							aimY = event.getY(i);
						} else {
							double angle = Math.atan2(event.getY(i) - joystickCenterY(),
									event.getX(i) - joystickCenterX());
							aimX = (float) (joystickCenterX() + joystickRadius() * Math.cos(angle));
							aimY = (float) (joystickCenterY() + joystickRadius() * Math.sin(angle));
						}
					}
				}
				break;

			case MotionEvent.ACTION_UP:
                if (playing) {
                    int pointerIndex = event.getActionIndex();

                    for (int i = 0; i < pointerCount; i++) {
                        if (activePointerId == pointerIndex) {
                            dragging = false;

                            activePointerId = MotionEvent.INVALID_POINTER_ID;

                            double angle = Math.atan2(event.getY(pointerIndex) - joystickCenterY(),
                                    event.getX(pointerIndex) - joystickCenterX());

                            // On release the joystick returns to its rest spot. The knob is placed
                            // 0.1 px from the centre toward the last touch, which is inside the
                            // dead zone, so the tank keeps its heading and stops.
                            anchorX = viewWidth * 0.5F;
                            anchorY = viewHeight * 0.85F;
                            aimX = (float) (joystickCenterX() + 0.1F * Math.cos(angle));
                            aimY = (float) (joystickCenterY() + 0.1F * Math.sin(angle));
                        }
                    }
                }
				break;
		}

		return true;
	}

    /**
     * Refreshes the view size and rests the joystick at the bottom centre whenever focus changes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
        anchorX = viewWidth * 0.5F;
        anchorY = viewHeight * 0.85F;
        aimX = joystickCenterX();
        aimY = joystickCenterY();
    }

	float joystickCenterX() {
		return anchorX;
	}

	float joystickCenterY() {
		return anchorY;
	}

	float joystickRadius() {
		return viewHeight * 0.1F;
	}

	/**
	 * The frame loop, which runs until MainActivity.running turns false. On API 26 and later it
	 * draws on a hardware-accelerated canvas. Update and draw happen inside one lock on the
	 * holder, and an exception in a frame is printed and the loop goes on.
	 */
	@Override
	public void run() {
		while (MainActivity.running) {
            Canvas canvas = null;
			try {
				if (loaded && !paused) {
					if (surfaceHolder.getSurface().isValid()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            canvas = surfaceHolder.lockHardwareCanvas();
                        } else {
                            canvas = surfaceHolder.lockCanvas();
                        }
                        synchronized (surfaceHolder) {
							updateEnemies();

							if (playing) {
								updatePlayer();
								updateShells();
								updateEnemyBullets();
                                checkShellHits();
                                checkEnemyContact();
                                checkEnemyBulletHits();
							    // Defeat is checked after all hit tests in the same frame, ending
							    // the round and starting a 100-frame overlay.
							    if (player.health <= 0) {
                                    defeatTimer = 100;
                                    playing = false;
							    }
							}

							if (canvas != null) {
								drawFrame(canvas);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
			    // The canvas is posted in finally so a lock taken before an exception is still
			    // released. The 1 ms sleep yields between frames.
			    if (canvas != null && surfaceHolder.getSurface().isValid()) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
		}
	}

	/**
	 * Creates fresh shells marked spent, so nothing is drawn or moved until fireShell arms one.
	 */
	public void initShells() {
	    int count = shells.length;
		for (int i = 0; i < count; i++) {
			shells[i] = new Shell();
			shells[i].spent = true;
		}
	}

	/**
	 * Takes the new size, recentres the joystick and rescales the current day's background to the
	 * new width. Sprite bitmaps are not rescaled here.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, final int height) {
		if (width > 0 && height > 0) {
			viewWidth = width;
			viewHeight = height;

			anchorX = viewWidth * 0.5F;
			anchorY = viewHeight * 0.85F;
			aimX = joystickCenterX();
			aimY = joystickCenterY();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;

			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
					backgroundIds[(MainActivity.gameData.day - 1) % backgroundIds.length],
					options);

			if (bitmap != null) {
				Bitmap temp = Bitmap.createScaledBitmap(
						bitmap,
						viewWidth + 1,
						viewWidth + 1,
						true);
				if (!bitmap.isRecycled() && bitmap != temp) {
					bitmap.recycle();
				}

				background = temp.copy(Bitmap.Config.RGB_565, true);
				if (!temp.isRecycled() && temp != background) {
					temp.recycle();
				}

				System.gc();
			}
		}
	}

	/**
	 * Picks up the view size, then on the first creation starts asset loading and the frame
	 * thread. The frame thread does no work until LoadTask sets loaded.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		viewWidth = this.getWidth();
        viewHeight = this.getHeight();
		anchorX = viewWidth * 0.5F;
		anchorY = viewHeight * 0.85F;
		aimX = joystickCenterX();
		aimY = joystickCenterY();

		if (needsInit) {
			new LoadTask().execute();

			gameThread = new Thread(this);
			gameThread.start();

			needsInit = false;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// ignore
	}

    /**
     * Loads assets in three stages: array setup on the UI thread, decoding and scaling in the
     * background, then world setup on the UI thread. Each stage returns early if the game has
     * stopped or is already loaded.
     */
    public class LoadTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            if (!MainActivity.running || loaded) {
                return;
            }
			backgroundIds = ResourceIds.backgrounds;
			enemyIds = ResourceIds.tanks;
			// Player and enemy sprites both come from the tank resource list and are scaled
			// separately into their own arrays.
			playerBitmaps = new Bitmap[enemyIds.length];
			shellIds = ResourceIds.shells;
			shellBitmaps = new Bitmap[shellIds.length];
			enemyBitmaps = new Bitmap[enemyIds.length];
			bulletIds = ResourceIds.bullets;
			bulletBitmaps = new Bitmap[bulletIds.length];
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!MainActivity.running || loaded) {
                return null;
            }

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;

			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
					backgroundIds[(MainActivity.gameData.day - 1) % backgroundIds.length],
					options);

			if (bitmap != null) {
				Bitmap temp = Bitmap.createScaledBitmap(
						bitmap,
						viewWidth + 1,
						viewWidth + 1,
						true);
				if (!bitmap.isRecycled() && bitmap != temp) {
					bitmap.recycle();
				}

				background = temp.copy(Bitmap.Config.RGB_565, true);
				if (!temp.isRecycled() && temp != background) {
					temp.recycle();
				}

				System.gc();
			}

			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.wall,
					options);

			if (bitmap != null) {
				// Sprites keep the source aspect ratio: height is the source height divided by the
				// shrink factor. A 400×300 wall at viewWidth 1000 is scaled to 200 wide, giving
				// 300 / (400 / 200) = 150 tall.
				wallBitmap = Bitmap.createScaledBitmap(
						bitmap,
						(int) (viewWidth / 5F),
						(int)(bitmap.getHeight() /
								(bitmap.getWidth() / (viewWidth / 5F))),
						true);
				if (!bitmap.isRecycled() && bitmap != wallBitmap) {
					bitmap.recycle();
				}

				System.gc();
			}

			for (int i = 0; i < enemyIds.length; i++) {
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						enemyIds[i],
						options);

				if (bitmap != null) {
					// Tanks are sized from viewHeight, at 1/15 of it, while shells, bullets, walls
					// and the start button are sized from viewWidth.
					playerBitmaps[i] = Bitmap.createScaledBitmap(
							bitmap,
							(int) (viewHeight / 15F),
					(int)(bitmap.getHeight() /
							(bitmap.getWidth() / (viewHeight / 15F))),
							true);
					if (!bitmap.isRecycled() && bitmap != playerBitmaps[i]) {
						bitmap.recycle();
					}

					System.gc();
				}
			}

			for (int i = 0; i < shellIds.length; i++) {
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						shellIds[i],
						options);

				if (bitmap != null) {
					shellBitmaps[i] = Bitmap.createScaledBitmap(
							bitmap,
							(int) (viewWidth / 8F),
					(int)(bitmap.getHeight() /
								(bitmap.getWidth() / (viewWidth / 8F))),
							true);
					if (!bitmap.isRecycled() && bitmap != shellBitmaps[i]) {
						bitmap.recycle();
					}

					System.gc();
				}
			}

			for (int i = 0; i < enemyIds.length; i++) {
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						enemyIds[i],
						options);

				if (bitmap != null) {
					enemyBitmaps[i] = Bitmap.createScaledBitmap(
							bitmap,
							(int) (viewHeight / 15F),
					(int)(bitmap.getHeight() /
								(bitmap.getWidth() / (viewHeight / 15F))),
							true);
					if (!bitmap.isRecycled() && bitmap != enemyBitmaps[i]) {
						bitmap.recycle();
					}

					System.gc();
				}
			}

			for (int i = 0; i < bulletIds.length; i++) {
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						bulletIds[i],
						options);

				if (bitmap != null) {
					bulletBitmaps[i] = Bitmap.createScaledBitmap(
							bitmap,
							(int) (viewWidth / 8F),
					(int)(bitmap.getHeight() /
								(bitmap.getWidth() / (viewWidth / 8F))),
							true);
					if (!bitmap.isRecycled() && bitmap != bulletBitmaps[i]) {
						bitmap.recycle();
					}

					System.gc();
				}
			}

			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.start_button,
					options);

			if (bitmap != null) {
				startButton = Bitmap.createScaledBitmap(
						bitmap,
						(int) (viewWidth / 2F),
				(int)(bitmap.getHeight() /
							(bitmap.getWidth() / (viewWidth / 2F))),
						true);
				if (!bitmap.isRecycled() && bitmap != startButton) {
					bitmap.recycle();
				}

				System.gc();
			}

			// After decoding, it polls once a second until IntroActivity.loadState reaches 3,
			// giving up after 10 s. onPostExecute runs only after this wait.
			int count = 0;
			while (true) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}

				count++;
				if (IntroActivity.loadState == 3 || count == 10) {
					return null;
				}
			}
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!MainActivity.running || loaded) {
                return;
            }

			// The order matters: paints and the player first, then walls that avoid the player,
			// then enemies that avoid walls, then bullet rings sized from the enemies. Only then
			// is loaded set, which lets run() start updating.
			initPaints();

			resetPlayer();

			initWalls();

			initShells();

			initEnemies();

			initEnemyBullets();

			initSparks();

			loaded = true;

			startShooterThread();

			startEnemyFireThread();


			MainActivity.loadingView.setVisibility(INVISIBLE);
        }
    }

	/**
	 * Auto-fire thread: while a round is live and no finger is down, it fires at the current
	 * target about once a second. While dragging it only polls every 10 ms, so firing resumes soon
	 * after release.
	 */
	void startShooterThread() {
		(new Thread(new Runnable() {
			public void run() {
				while (MainActivity.running) {
					if (!paused && playing && !dragging) {
						// targetIndex is read once into a local because updatePlayer on the game
						// thread sets it to -1 before each search, and the check and the call must
						// see the same value.
						int target = targetIndex;
						if (target != -1) {
							fireShell(target);
						}
					}

					try {
						if (!dragging) {
							Thread.sleep(1000);
						} else {
						    Thread.sleep(10);
                        }
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		})).start();
	}

	/**
	 * Spawns killsPerDay enemies, each on a random edge of the arena with a starting direction
	 * pointing inward along that edge's axis. Each gets random speeds, one health point, a reward
	 * equal to that health, and its own particle speeds for the explosion.
	 */
	public void initEnemies() {
		enemies = new Enemy[killsPerDay];
		enemyBulletIndex = new int[killsPerDay];

		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = new Enemy();

			switch (random.nextInt(4)) {
				case 0:
					enemies[i].x = -wallMarginX + random.nextInt(viewWidth + wallMarginX * 2);
					enemies[i].y = -wallMarginY;

					for (int w = 0; w < walls.length; w++) {
						// For each wall in turn, re-rolls the position along the chosen edge until
						// the enemy clears that wall. The edge coordinate stays fixed, so a spawn
						// moves only along the border.
						while (rectsOverlap(
								walls[w].x - wallBitmap.getWidth() / 2F,
								walls[w].y - wallBitmap.getHeight() / 2F,
								wallBitmap.getWidth(),
								wallBitmap.getHeight(),
								enemies[i].x - enemyBitmaps[0].getWidth() / 2F,
								enemies[i].y - enemyBitmaps[0].getHeight() / 2F,
								enemyBitmaps[0].getWidth(),
								enemyBitmaps[0].getHeight())) {
							enemies[i].x =
									-wallMarginX + random.nextInt(viewWidth + wallMarginX * 2);
							enemies[i].y = -wallMarginY;
						}
					}

					enemies[i].movingLeft = random.nextBoolean();
					enemies[i].movingUp = false;
					break;

				case 1:
					enemies[i].x = -wallMarginX + random.nextInt(viewWidth + wallMarginX * 2);
					enemies[i].y = viewHeight + wallMarginY;
					for (int w = 0; w < walls.length; w++) {
						while (rectsOverlap(
								walls[w].x - wallBitmap.getWidth() / 2F,
								walls[w].y - wallBitmap.getHeight() / 2F,
								wallBitmap.getWidth(),
								wallBitmap.getHeight(),
								enemies[i].x - enemyBitmaps[0].getWidth() / 2F,
								enemies[i].y - enemyBitmaps[0].getHeight() / 2F,
								enemyBitmaps[0].getWidth(),
								enemyBitmaps[0].getHeight())) {
							enemies[i].x =
									-wallMarginX + random.nextInt(viewWidth + wallMarginX * 2);
							enemies[i].y = viewHeight + wallMarginY;
						}
					}
					enemies[i].movingLeft = random.nextBoolean();
					enemies[i].movingUp = true;
					break;

				case 2:
					enemies[i].x = -wallMarginX;
					enemies[i].y = -wallMarginY + random.nextInt(viewHeight + wallMarginY * 2);
					for (int w = 0; w < walls.length; w++) {
						while (rectsOverlap(
								walls[w].x - wallBitmap.getWidth() / 2F,
								walls[w].y - wallBitmap.getHeight() / 2F,
								wallBitmap.getWidth(),
								wallBitmap.getHeight(),
								enemies[i].x - enemyBitmaps[0].getWidth() / 2F,
								enemies[i].y - enemyBitmaps[0].getHeight() / 2F,
								enemyBitmaps[0].getWidth(),
								enemyBitmaps[0].getHeight())) {
							enemies[i].x = -wallMarginX;
							enemies[i].y =
									-wallMarginY + random.nextInt(viewHeight + wallMarginY * 2);
						}
					}
					enemies[i].movingLeft = false;
					enemies[i].movingUp = random.nextBoolean();
					break;

				case 3:
					enemies[i].x = viewWidth + wallMarginX;
					enemies[i].y = -wallMarginY + random.nextInt(viewHeight + wallMarginY * 2);
					for (int w = 0; w < walls.length; w++) {
						while (rectsOverlap(
								walls[w].x - wallBitmap.getWidth() / 2F,
								walls[w].y - wallBitmap.getHeight() / 2F,
								wallBitmap.getWidth(),
								wallBitmap.getHeight(),
								enemies[i].x - enemyBitmaps[0].getWidth() / 2F,
								enemies[i].y - enemyBitmaps[0].getHeight() / 2F,
								enemyBitmaps[0].getWidth(),
								enemyBitmaps[0].getHeight())) {
							enemies[i].x = viewWidth + wallMarginX;
							enemies[i].y =
									-wallMarginY + random.nextInt(viewHeight + wallMarginY * 2);
						}
					}
					enemies[i].movingLeft = true;
					enemies[i].movingUp = random.nextBoolean();
					break;
			}

			enemies[i].speedX = (random.nextInt(6) + 1) * 0.00055F * viewWidth;
			enemies[i].speedY = (random.nextInt(6) + 1) * 0.00055F * viewWidth;
			enemies[i].heading = 0;

			enemies[i].stepsX = 0;
			enemies[i].stepsY = 0;

			enemies[i].attackState = 0;

			enemies[i].health = 1;
			enemies[i].reward = enemies[i].health;
			enemies[i].colorIndex = random.nextInt(enemyColors.length);

			enemies[i].destroyed = false;
			enemies[i].explosionTimer = 0;

			enemies[i].particleSpeeds = new int[60];
			for (int j = 0; j < 60; j++) {
				// Explosion particle speeds are 0 to 9 plus 5% of the enemy sprite width, so
				// bursts scale with the tank size.
				enemies[i].particleSpeeds[j] = random.nextInt(10) + (int)(enemyBitmaps[0].getWidth() * 0.05F);
			}
		}
	}

	/**
	 * Each enemy gets a ring of 30 bullets, all starting spent.
	 */
	public void initEnemyBullets() {
		enemyBullets = new Shell[enemies.length][30];
		for (int i = 0; i < enemyBullets.length; i++) {
			for (int j = 0; j < enemyBullets[i].length; j++) {
				enemyBullets[i][j] = new Shell();
				enemyBullets[i][j].spent = true;
			}
		}
	}

	/**
	 * Enemy-fire thread: every 3 s during a live, unpaused round, every enemy in attack state
	 * fires one bullet.
	 */
	void startEnemyFireThread() {
		(new Thread(new Runnable() {
			public void run() {
				while (MainActivity.running) {
					if (!paused && playing) {
						enemyFire();
					}

					try {
						Thread.sleep(3000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		})).start();
	}

	/**
	 * Replaces the player with a new one at the view centre, facing right, with full health from
	 * the saved game data.
	 */
	public void resetPlayer() {
		player = new Player();
		player.x = viewWidth / 2F;
		player.y = viewHeight / 2F;
		player.bodyAngle = 0;
		player.health = MainActivity.gameData.maxHealth;
		player.maxHealth = player.health;
	}

	/**
	 * strokePaint is the black outline drawn under textPaint for every label. The player sprite is
	 * multiplied by a colour filter, and several paints get their colour or alpha changed again
	 * while drawing.
	 */
	void initPaints() {
		Typeface typeface = IntroActivity.typeface;

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(getResources().getColor(R.color.white));
		textPaint.setTypeface(typeface);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(
				getResources().getDimensionPixelSize(R.dimen.myFontSize));

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(getResources().getColor(R.color.black));
		strokePaint.setTypeface(typeface);
		strokePaint.setTextAlign(Paint.Align.CENTER);
		strokePaint.setTextSize(
				getResources().getDimensionPixelSize(R.dimen.myFontSize));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(8);

		healthPaint = new Paint();
		healthPaint.setAntiAlias(true);
		healthPaint.setColor(getResources().getColor(R.color.gold));

		healthBgPaint = new Paint();
		healthBgPaint.setAntiAlias(true);
		healthBgPaint.setColor(getResources().getColor(R.color.pomeGranate));

		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setColor(getResources().getColor(R.color.skyBlue));
		progressPaint.setAlpha(200);

		progressBgPaint = new Paint();
		progressBgPaint.setAntiAlias(true);
		progressBgPaint.setColor(getResources().getColor(R.color.cloud));
		progressBgPaint.setAlpha(200);
		progressBgPaint.setStyle(Paint.Style.FILL);
		progressBgPaint.setStrokeWidth(1);

		tintPaint = new Paint();
		tintPaint.setAntiAlias(true);

		extraPaint = new Paint();
		extraPaint.setAntiAlias(true);

		particlePaint = new Paint();
		particlePaint.setAntiAlias(true);

		playerPaint = new Paint();
		playerPaint.setAntiAlias(true);
		playerPaint.setColorFilter(new PorterDuffColorFilter(
				getResources().getColor(R.color.cloud),
				PorterDuff.Mode.MULTIPLY));

		joystickPaint = new Paint();
		joystickPaint.setAntiAlias(true);

		outlinePaint = new Paint();
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setColor(getResources().getColor(R.color.lightGray));

		minimapPaint = new Paint();
		minimapPaint.setAntiAlias(true);
		minimapPaint.setColor(getResources().getColor(R.color.lightGray));
		minimapPaint.setAlpha(150);

		enemyDotPaint = new Paint();
		enemyDotPaint.setAntiAlias(true);
		enemyDotPaint.setColor(getResources().getColor(R.color.red));
		enemyDotPaint.setAlpha(150);

		playerDotPaint = new Paint();
		playerDotPaint.setAntiAlias(true);
		playerDotPaint.setColor(getResources().getColor(R.color.yellow));
	}

	/**
	 * Spreads the ten firework centres at random over the visible screen, so it needs the view
	 * size to be set first.
	 */
	public void initSparks() {
	    int count = sparkPoints.length;
		for (int i = 0; i < count; i++) {
			sparkPoints[i] = new Point();

			sparkPoints[i].x = random.nextInt(viewWidth);
			sparkPoints[i].y = random.nextInt(viewHeight);
		}
	}
}
