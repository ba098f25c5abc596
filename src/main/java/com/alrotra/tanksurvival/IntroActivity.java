package com.alrotra.tanksurvival;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Launcher. Prepares the typeface and the milestone handler that MainSurfaceView reads, marks
 * loading done with loadState 3, and starts the game.
 */
public class IntroActivity extends Activity {
	public interface MilestoneHandler {
		void onMilestone();
	}

	static int loadState = 0;
	static Typeface typeface;
	static MilestoneHandler milestoneHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		typeface = Typeface.DEFAULT_BOLD;

		final Context appContext = getApplicationContext();
		milestoneHandler = new MilestoneHandler() {
			@Override
			public void onMilestone() {
				Toast.makeText(appContext,
						appContext.getString(R.string.milestone, MainActivity.gameData.day),
						Toast.LENGTH_SHORT).show();
			}
		};

		loadState = 3;

		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
