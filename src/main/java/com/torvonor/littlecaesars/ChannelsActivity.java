/*
 * Shows a web page inside the activity: onCreate reads the title and URL from the launching
 * intent, sets the top bar title and loads the URL into a JavaScript-enabled WebView. Links tapped
 * in the page load in the same WebView. A progress callback shows a loading dialog while a page
 * loads and hides it shortly after progress reaches 100. The callback and the delayed dismiss task
 * share the mIsLoading flag.
 */
package com.torvonor.littlecaesars;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class ChannelsActivity extends InStoreTopBarActivity
{
	public static final String EXTRA_TITLE = "com.torvonor.littlecaesars.ChannelsActivity.extraTitle";
	public static final String EXTRA_URL = "com.torvonor.littlecaesars.ChannelsActivity.extraUrl";
	private ImageView fbBtn;
	private ImageView yelpBtn;
	private ImageView fourBtn;
	private View loadingView, notConView;
	public final static int SHOWING_FACEBOOK = 0;
	public final static int SHOWING_FOURSQUARE = 1;
	public final static int SHOWING_YELP = 2;
	public static final String FB_NO_CON_STR = "No Facebook page is linked with this location. Stay tuned.";
	public static final String FOUR_NO_CON_STR = "No Foursquare page is linked with this location. Stay tuned.";
	public static final String YELP_NO_CON_STR = "No Yelp page is linked with this location. Stay tuned.";
	private int mFourResourceOff = R.drawable.channels_four_selector;
	private int mFourResourceOn = R.drawable.instore_channels_foursquare_btn_on;
	private boolean mIsLoading = false;
	private TextView notConTxtView;
	/**
	 * Posted 300 ms after progress reaches 100. It checks mIsLoading again, so if a new load
	 * started in that gap, the dialog and loading text stay visible.
	 */
	private Runnable dismissDialog = new Runnable()
	{
		@Override
		public void run()
		{
			if (!mIsLoading)
			{
				loadingView.setVisibility(View.GONE);
				stopLoadingDialog();
			}
		}
	};
	private int mCurShowing = -1;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channels);
		disableBottomMenu();
		setTopBarTitle(getIntent().getStringExtra(EXTRA_TITLE));
		mWebView = (WebView) findViewById(R.id.channelsWebview);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Created on the thread running onCreate, so dismissDialog runs on that thread's looper.
		final Handler handler = new Handler();
		mWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				UtilFunctions.logIfDebug("channels", "progress: " + progress + " height: " + view.getContentHeight());
				// The dialog is shown once per load: only the first callback after an idle state
				// calls showLoadingDialog, with a 30000 ms limit. A lone callback at 100 still
				// shows it, then clears the flag and schedules the dismiss.
				if (!mIsLoading)
				{
					showLoadingDialog("Loading...", 30000L);
				}
				mIsLoading = true;
				if (progress == 100)
				{
					mIsLoading = false;
					handler.postDelayed(dismissDialog, 300);
				}
			}
		});
		loadingView = findViewById(R.id.loadingTxt);
		notConView = findViewById(R.id.notConnectedLayout);
		notConView.setVisibility(View.GONE);
		mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	private class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loading the URL here and returning true keeps navigation inside this WebView instead
			// of handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			UtilFunctions.logIfDebug("channels", "onPageStarted. url: " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			UtilFunctions.logIfDebug("channels", "onPageFinished. url: " + url);
		}
	}
}
