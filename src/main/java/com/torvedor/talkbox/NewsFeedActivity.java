package com.torvedor.talkbox;

/**
 * The news page the home screen's banner opens: a web page screen showing the URL it is started
 * with (WebViewActivity.EXTRA_URL, Preferences.getNewsFeedUrl()).
 */
public class NewsFeedActivity extends WebViewActivity {
}
