package com.alrotra.tanksurvival;

/**
 * A wall's centre in world coordinates. Its size is the wall bitmap's.
 */
public class Wall {
	float x;
	float y;
}
