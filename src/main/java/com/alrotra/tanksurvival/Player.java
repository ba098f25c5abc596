package com.alrotra.tanksurvival;

/**
 * The player's tank. hitTimer counts down the cooldown after a hit, in drawn frames.
 */
public class Player {
	float x;
	float y;
	double bodyAngle;
	double turretAngle;
	float health;
	float maxHealth;
	int hitTimer;
}
