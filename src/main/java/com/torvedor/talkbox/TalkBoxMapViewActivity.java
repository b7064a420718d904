/*
 * Lays out the whole screen in code, with no layout file. It reads the two float extras, shows the
 * pin image above the coordinates, and makes the whole layout one tap target. A tap builds a geo:
 * view intent from the same two values captured in onCreate.
 */
package com.torvedor.talkbox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows where a geotagged message was sent: a pin with the coordinates (EXTRA_LAT, EXTRA_LON,
 * float degrees). Tapping it hands the place to a maps app through a geo: URI when one is there.
 */
public class TalkBoxMapViewActivity extends Activity {
    public static final String EXTRA_LAT = "EXTRA_LAT";
    public static final String EXTRA_LON = "EXTRA_LON";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 0f, so the screen shows "0.000000, 0.000000" instead of
        // failing.
        final float latitude = getIntent().getFloatExtra(EXTRA_LAT, 0f);
        final float longitude = getIntent().getFloatExtra(EXTRA_LON, 0f);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        ImageView pin = new ImageView(this);
        pin.setImageResource(R.drawable.bluelight);
        layout.addView(pin);
        TextView place = new TextView(this);
        // Locale.US keeps a dot as the decimal separator. For example, 52.52f and 13.405f are
        // shown as "52.520000, 13.405000".
        place.setText(String.format(Locale.US, "%.6f, %.6f", latitude, longitude));
        place.setGravity(Gravity.CENTER);
        layout.addView(place);
        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // %f also uses six decimals, so the URI reads
                // geo:52.520000,13.405000?q=52.520000,13.405000. Locale.US matters here too,
                // because a comma decimal would break the URI.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US,
                    "geo:%f,%f?q=%f,%f", latitude, longitude, latitude, longitude)));
                // Without this check, startActivity would throw ActivityNotFoundException when no
                // app handles geo: URIs. With it, the tap simply does nothing.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
        setContentView(layout);
    }
}
