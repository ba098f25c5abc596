/*
 * Creates a fresh GameData and sets running when the activity is created, maps pause and resume
 * onto the surface view's paused flag and music, and on destroy clears running and releases the
 * music.
 */
package com.alrotra.tanksurvival;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Holds the game view under a loading view. running keeps the game threads alive until the
 * activity is destroyed.
 */
public class MainActivity extends Activity {
	static boolean running = false;
	static GameData gameData;
	static View loadingView;

	MainSurfaceView mainSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		running = true;
		// A new GameData each time restarts at day 1, score 0 and a starting health of 10.
		gameData = new GameData();

		setContentView(R.layout.activity_main);
		mainSurfaceView = findViewById(R.id.main_surface_view);
		loadingView = findViewById(R.id.loading_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mainSurfaceView.paused = false;
		mainSurfaceView.music.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mainSurfaceView.paused = true;
		mainSurfaceView.music.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		running = false;
		// After release the player is finished; the lifecycle test expects its state to be END, so
		// nothing may use music after this.
		mainSurfaceView.music.release();
	}
}
