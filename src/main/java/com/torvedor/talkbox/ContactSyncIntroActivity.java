/*
 * Shows the bundled contact-sync intro page in the app's language, with a Skip button laid over
 * its top-right corner. The page moves on through a goContact URL, which clears the show-intro
 * preference, opens SignupLinkFriendActivity and finishes. Skip clears the same preference and
 * only finishes. Back is ignored, so these are the only exits. Other page links load inside the
 * same web view, whose initial scale is set from the screen width.
 */
package com.torvedor.talkbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Locale;

import unnamed.AppGlobals;
import unnamed.Preferences;
import unnamed.TextSizeUtils;

public class ContactSyncIntroActivity extends WebViewActivity
{
    private static final String INDEX_URL_PREFIX = "file:///android_asset/contactSync/index.html?lang=";
    /**
     * Not a real file: shouldOverrideUrlLoading treats an exact match as the page asking to move
     * on.
     */
    private static final String GO_CONTACT_URL = "file:///goContact";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The URL is written into this activity's own intent before super.onCreate, so it is
        // already present when the superclass setup runs.
        getIntent().putExtra(WebViewActivity.EXTRA_URL, INDEX_URL_PREFIX + AppGlobals.getLanguageCode());
        super.onCreate(savedInstanceState);

        showMenu = false;

        Button btnSkip = new Button(this);
        btnSkip.setBackgroundResource(R.drawable.btn_close);
        btnSkip.setText(R.string.Skip);

        // The Skip text size bounds depend on the device language. English and Chinese share one
        // set, Japanese gets a tighter one, and all other languages use a third.
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()) ||
            Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage()) ||
            Locale.getDefault().getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage()))
        {
            btnSkip.setTextSize(TextSizeUtils.fitTextSize(this, 16, 55, 60, btnSkip.getText()));
        }
        else if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage()))
        {
            btnSkip.setTextSize(TextSizeUtils.fitTextSize(this, 16, 35, 45, btnSkip.getText()));
        }
        else
        {
            btnSkip.setTextSize(TextSizeUtils.fitTextSize(this, 16, 40, 50, btnSkip.getText()));
        }

        btnSkip.setTypeface(Typeface.DEFAULT_BOLD);
        btnSkip.setTextColor(Color.WHITE);
        btnSkip.setPadding(AppGlobals.dpToPx(10), 0, 0, 0);
        btnSkip.setGravity(Gravity.CENTER);
        btnSkip.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Preferences.setShowContactSyncIntro(false);
                finish();
            }

        });

        // A 72 by 25 dp button pinned 10 dp from the top and right edges, added over the existing
        // content.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(AppGlobals.dpToPx(72), AppGlobals.dpToPx(25));
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        layoutParams.topMargin = AppGlobals.dpToPx(10);
        layoutParams.rightMargin = AppGlobals.dpToPx(10);

        addContentView(btnSkip, layoutParams);
    }

    /**
     * Empty, so back neither closes the intro nor reaches the superclass.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    protected void configureWebView()
    {
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);

        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setUseWideViewPort(true);

        webView.setWebViewClient(new AnchorWebViewClient()
        {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // GO_CONTACT_URL is a signal from the page, not a file to load. It opens
                // SignupLinkFriendActivity with REDIRECT_CONTACT_SYNC (its reader) and closes this screen. Any
                // other URL loads in this same view.
                if (url.equals(GO_CONTACT_URL))
                {
                    Preferences.setShowContactSyncIntro(false);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(ContactSyncIntroActivity.this, SignupLinkFriendActivity.class);
                    intent.putExtra("REDIRECT_CONTACT_SYNC", true);
                    startActivity(intent);

                    finish();
                }
                else
                {
                    webView.loadUrl(url);
                }

                // Every URL is handled here, so the web view never loads one on its own.
                return true;
            }

        });

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int screenWidth = display.getWidth();
        int webViewWidth = webView.getWidth();
        // The scale is a percentage relative to a 320-pixel-wide page, rounded up. A 720-pixel
        // screen gives 225, and a 1080-pixel screen gives 337.5, rounded to 338.
        double scaleNumber = (screenWidth / 320.0f) * 100;
        scaleNumber = Math.ceil(scaleNumber);
        webView.setInitialScale((int)scaleNumber);
    }
}
