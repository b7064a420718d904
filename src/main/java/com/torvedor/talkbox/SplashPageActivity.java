package com.torvedor.talkbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Window;

/**
 * The launcher, and the screen every screen sends the user to while the app is not ready: it waits
 * until the application is ready (its service bound and its data loaded), then opens the screen that
 * was asked for (EXTRA_REDIRECT_INTENT) or, at a start, HomeActivity.
 */
public class SplashPageActivity extends Activity {

	public static final String EXTRA_REDIRECT_INTENT = "EXTRA_REDIRECT_INTENT";

	private final Handler handler = new Handler();
	private boolean leaving;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_page);

		((TalkBoxApplication) getApplication()).postWhenReady(handler, new Runnable() {
			public void run() {
				if (leaving || isFinishing()) {
					return;
				}
				leaving = true;
				Parcelable redirect = getIntent().getParcelableExtra(EXTRA_REDIRECT_INTENT);
				Intent next = redirect instanceof Intent ? (Intent) redirect : new Intent(SplashPageActivity.this, HomeActivity.class);
				startActivity(next);
				finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		leaving = true;
		super.onDestroy();
	}
}
