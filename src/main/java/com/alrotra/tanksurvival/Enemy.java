package com.alrotra.tanksurvival;

/**
 * An enemy tank. attackState 1 means it has seen the player and takes part in enemyFire.
 */
public class Enemy {
	float x;
	float y;
	float speedX;
	float speedY;
	boolean movingLeft;
	boolean movingUp;
	int stepsX;
	int stepsY;
	double heading;
	double turretAngle;
	int attackState;
	float health;
	float reward;
	int colorIndex;
	boolean destroyed;
	int explosionTimer;
	int hitTimer;
	int[] particleSpeeds;
}
