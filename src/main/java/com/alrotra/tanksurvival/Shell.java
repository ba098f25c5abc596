package com.alrotra.tanksurvival;

/**
 * A player shell or an enemy bullet. particleSpeeds drive its explosion once it is spent.
 */
public class Shell {
	float x;
	float y;
	double angle;
	boolean spent;
	int explosionTimer;
	int[] particleSpeeds;
}
