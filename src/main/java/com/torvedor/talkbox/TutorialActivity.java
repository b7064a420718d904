package com.torvedor.talkbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/** The tutorial at the end of the sign-up flow: Done returns RESULT_OK, Back RESULT_CANCELED. */
public class TutorialActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
		findViewById(R.id.tutorial_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
