package com.talbeto.twit;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebBrowserActivity extends Activity {
	
	WebView mWebView;
	final Activity activity = this;
	 private static final int DIALOG1_LOADING = 0;
	   ProgressDialog mLoadingDialog;

	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.webbrowser);
	        
	        // The loading dialog stays up until page progress reaches 100.
	        showDialog(DIALOG1_LOADING);
	        
	        mWebView = (WebView) findViewById(R.id.webview);
	        mWebView.getSettings().setJavaScriptEnabled(true);
	        mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");
	        
	        mWebView.setWebChromeClient(new WebChromeClient() {
	        	
	        	@Override
	        	public void onProgressChanged(WebView view, int progress) {
	        		// update loading
	        		activity.setProgress(progress * 100);
	    	       if(progress == 100){
	    	    	   removeDialog(DIALOG1_LOADING);
	    	       }
	    	     }
	        });
	        
	        Bundle extras = getIntent().getExtras();
	        // An "html" extra takes precedence over "target".
	        if(extras.containsKey("html")){
	        	String html = extras.getString("html");
	        	mWebView.loadData(html, "text/html", null);
	        } else {
	        	String target = extras.getString("target");
	        	 mWebView.loadUrl(target);
	        }
	        
	       
	        mWebView.setWebViewClient(new WebBrowserActivityClient());
	      
	    }
	
	
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Check if the key event was the Back button and if there's history
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
	            mWebView.goBack();
	            return true;
	        }
	        // If it wasn't the Back key or there's no web page history, bubble up to the default
	        // system behavior (probably exit the activity)
	        return super.onKeyDown(keyCode, event);
	    }
	
	private class WebBrowserActivityClient extends WebViewClient {
		
		 @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// URLs starting with "twitauth" close this browser and are handed to this app's own
			// AuthActivity, which no other app can open. Other URLs load in this WebView.
			if (url.startsWith("twitauth")) {
				finish();
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
				i.setClass(WebBrowserActivity.this, AuthActivity.class);
				startActivity(i);
				return false;
			} else {
			// load it
			view.loadUrl(url);
			}
			return true;
		  }
		 
		/**
		 * Load errors show no message.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
        }
	}
	
	// Create Dialog
	  @Override
	  protected Dialog onCreateDialog(int id) {
	   
	   switch (id) {
	   case DIALOG1_LOADING:
	    mLoadingDialog = new ProgressDialog(this);
	    mLoadingDialog.setMessage(getString(R.string.pleasewaitloading) + "...");
	    mLoadingDialog.setIcon(android.R.drawable.ic_dialog_alert);
	    mLoadingDialog.setIndeterminate(true);
	    // The loading dialog can be dismissed by the user.
	    mLoadingDialog.setCancelable(true);
	      return mLoadingDialog;

	   default:
	    return super.onCreateDialog(id);
	   }
	  }
}
