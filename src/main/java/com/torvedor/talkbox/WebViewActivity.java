/*
 * Shows a page from the app's server in a WebView, with an optional header title, a loading
 * spinner and an optional in-page anchor, all driven by intent extras. onCreate inflates the
 * layout, swaps in a WebView built in code, configures it and starts the load. When a page
 * finishes, the page client jumps to the anchor with a javascript hash change and hides the
 * spinner. Video links go to an external player, other links stay inside the view, and a failed
 * load whose URL carries a fragment is retried without it. The back key walks the WebView history
 * before leaving.
 */
package com.torvedor.talkbox;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unnamed.AppGlobals;

public class WebViewActivity extends TalkBoxActivity {

	/**
	 * Intent extra keys: the header title, the page path passed to AppGlobals.atServer, the
	 * fragment to scroll to after loading, and a boolean that selects the dialog theme.
	 */
	public static String EXTRA_TITLE = "webview_title";
	public static String EXTRA_URL = "webview_url";
	public static String EXTRA_ANCHOR = "webview_anchor";
	public static String EXTRA_DIALOG_THEME = "theme_dialog";

	/**
	 * Links ending with this suffix go to an external video viewer instead of loading in the
	 * WebView.
	 */
	protected static String VIDEO_EXTENSION = ".mp4";
	
	protected WebView webView;
	
	protected ProgressBar progressBar;
	
	/**
	 * Fragment still to be applied. It comes from the intent or from a failed load with '#', and
	 * is cleared once onPageFinished applies it.
	 */
	private String pendingAnchor;

	private LinearLayout rootLayout;
	private RelativeLayout headerLayout;
	protected TextView headerTitle;
	protected Button headerButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme and the no-title feature must be set before super.onCreate and before any
		// content view exists; requestWindowFeature throws once content is set.
		boolean dialogTheme = getIntent().getBooleanExtra(EXTRA_DIALOG_THEME, false);
		if (dialogTheme) {
			setTheme(android.R.style.Theme_Dialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);
		
		// webView and progressBar stay null unless the inherited receiverRegistered flag is set.
		if (receiverRegistered) {
			initViews();
			
			Bundle extras = getIntent().getExtras();
			// Without extras there is no URL, so no WebView or progress bar is created and only
			// the inflated layout is shown.
			if (extras != null) {
				String title = extras.getString(EXTRA_TITLE);
				if (!TextUtils.isEmpty(title)) {
					setHeaderTitle(title);
					setHeaderVisible(true);
				} else {
					setHeaderVisible(false);
				}
				pendingAnchor = extras.getString(EXTRA_ANCHOR);
				
				// The WebView from the layout is swapped for one built here at the same child
				// index. It wraps its content in dialog mode and fills the parent otherwise.
				Object webviewTag = rootLayout.findViewById(R.id.webview);
				int index = rootLayout.indexOfChild((View) webviewTag);
				webView = new WebView(this);		
				rootLayout.removeView((View) webviewTag);
				LinearLayout.LayoutParams params = null;
				if(dialogTheme == true) {
					 params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				} else {
					 params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				}
				rootLayout.addView(webView, index, params);
				
				// The cache is cleared and disabled so each load fetches the page afresh.
				webView.clearCache(true);				
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setAllowFileAccess(true);
				// 0 is a fully transparent color, letting the themed background show through.
				webView.setBackgroundColor(0);
				
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				
				webView.setWebChromeClient(new WebChromeClient() {
					
					@Override
				    public void onReceivedTitle(WebView view, String title) {
				        super.onReceivedTitle(view, title);
				        // The page's own title replaces any header title from the intent, but the
				        // header's visibility stays as chosen above.
				        setHeaderTitle(title);
				    }
				});
				
				configureWebView();
				
				progressBar = new ProgressBar(this);
				progressBar.setIndeterminate(true);
				
				// Loading starts only after configureWebView has attached its client, so anchor
				// and spinner handling apply to this first page.
				webView.loadUrl(AppGlobals.atServer(extras.getString(EXTRA_URL)));
			}
			setContentView(rootLayout);
			
			// progressBar is set only when extras existed. It is laid over the content, centred at
			// 60 dp square, and hidden by AnchorWebViewClient when a page finishes.
			if (progressBar != null) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AppGlobals.dpToPx(60.0F), AppGlobals.dpToPx(60.0F));
				params.gravity = Gravity.CENTER;
				addContentView(progressBar, params);
			}
			
			applyTheme();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (receiverRegistered) {
			if (webView != null) {
				webView.getSettings().setBuiltInZoomControls(true);
				webView.setVisibility(View.GONE);
				webView.destroy();
				webView = null;
			}
		}
	}
	
	private void initViews() {
		rootLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.web_view, null);
		headerLayout = (RelativeLayout) rootLayout.findViewById(R.id.theme_header);
		headerButton = (Button) rootLayout.findViewById(R.id.headerButton);
		headerTitle = (TextView) rootLayout.findViewById(R.id.header);
	}
	
	protected void setHeaderTitle(String title) {
		headerTitle.setText(title);
	}
	
	protected void setHeaderVisible(boolean visible) {
		headerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Protected so subclasses can change link handling. An override must keep an
	 * AnchorWebViewClient, since only that class applies the pending anchor and hides the progress
	 * bar.
	 */
	protected void configureWebView() {
		final WebViewActivity activity = WebViewActivity.this;
		webView.setWebViewClient(new AnchorWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.endsWith(VIDEO_EXTENSION)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), "video/*");
					activity.startActivity(intent);
				} else {
					activity.webView.loadUrl(url);
				}
				return true;
			}
			@Override
			public void onReceivedError(WebView view,int errorCode, String description, String failingUrl)
			{
				// When the failing URL has a fragment, such as page.html#faq, 'faq' becomes
				// pendingAnchor and page.html is loaded, and onPageFinished then sets the hash. No
				// '#', or one at position 0, leaves the error alone.
				int i = failingUrl.indexOf('#');
				if (i > 0) {
					pendingAnchor = failingUrl.substring(i + 1, failingUrl.length());
					view.loadUrl(failingUrl.substring(0, i));
				}
			};
		});
		
		webView.setInitialScale(100);
		
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // webView is null when no extras were given or after onDestroy, so it is checked before
	    // asking about history.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	    	webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	// Escapes every non-alphanumeric character as a \\uXXXX sequence so the value
	// cannot leave the JavaScript string literal it is placed in.
	private static String escapeForJs(String value) {
		StringBuilder escaped = new StringBuilder();
		for (char ch : value.toCharArray()) {
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
				escaped.append(ch);
			} else {
				escaped.append(String.format("\\u%04x", (int) ch));
			}
		}
		return escaped.toString();
	}
	
	/**
	 * When a page finishes, applies any pending anchor by running javascript that sets
	 * window.location.hash, then clears it so it is applied once; it also hides the progress bar
	 * if it is still showing.
	 */
	public class AnchorWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			if (pendingAnchor != null) {
				view.loadUrl(new StringBuilder("javascript:window.location.hash='").
			            append(escapeForJs(pendingAnchor)).append("'").toString());
				pendingAnchor = null;
			}
			if (progressBar != null && progressBar.isShown()) {
				progressBar.setVisibility(View.GONE);
			}
		}
	};
}
