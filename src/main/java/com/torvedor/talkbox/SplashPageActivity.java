package com.torvedor.talkbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Window;

import java.util.UUID;

/**
 * The launcher, and the screen every screen sends the user to while the app is not ready: it waits
 * until the application is ready (its service bound and its data loaded), then opens the screen that
 * was asked for (EXTRA_REDIRECT_INTENT) or, at a start, HomeActivity. Only a redirect that carries
 * this process's REDIRECT_TOKEN, as the app's own screens send it, is followed.
 */
public class SplashPageActivity extends Activity {

	public static final String EXTRA_REDIRECT_INTENT = "EXTRA_REDIRECT_INTENT";
	public static final String EXTRA_REDIRECT_TOKEN = "EXTRA_REDIRECT_TOKEN";
	static final String REDIRECT_TOKEN = UUID.randomUUID().toString();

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
				boolean own = REDIRECT_TOKEN.equals(getIntent().getStringExtra(EXTRA_REDIRECT_TOKEN));
				Intent next = own && redirect instanceof Intent ? (Intent) redirect : new Intent(SplashPageActivity.this, HomeActivity.class);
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
