package com.alrotra.tanksurvival;

/**
 * Progress across rounds: the day reached, the score so far and the health a round starts with.
 */
public class GameData {
	int day = 1;
	int score = 0;
	int maxHealth = 10;
}
