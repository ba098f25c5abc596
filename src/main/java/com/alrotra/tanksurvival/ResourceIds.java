package com.alrotra.tanksurvival;

/**
 * Bitmaps that LoadTask decodes. Backgrounds are picked by day; tanks[0] is the body and tanks[1]
 * the turret; shells and bullets flicker between their first two.
 */
public class ResourceIds {
	static final int[] backgrounds = {
			R.drawable.background_1, R.drawable.background_2, R.drawable.background_3};
	static final int[] tanks = {R.drawable.tank_body, R.drawable.tank_turret};
	static final int[] shells = {R.drawable.shell_1, R.drawable.shell_2};
	static final int[] bullets = {R.drawable.bullet_1, R.drawable.bullet_2};
}
