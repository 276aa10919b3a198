/*
 * Shows a web login page in a full-screen, landscape WebView Activity and hands the page result to
 * native code. The static login(url) call starts this Activity from the Activity that was
 * registered through the static onCreate(Activity). After every page load, the client injects
 * script that passes the page body back to the JavaScript bridge. If that body is JSON, it goes to
 * nativeJsonParsing. The Activity closes through finish(), webClose() or the page's own
 * finishWebViewActivity() call; finish() also clears the static s_loginActivity reference.
 */
package com.zentelio.soulgauge.godlike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DFGodLikeLoginActivity extends Activity {
	private static final String TAG = DFGodLikeLoginActivity.class.getSimpleName();
	/**
	 * The Activity registered by the static onCreate(Activity); login uses it as the Context that
	 * starts this screen, so that call must come first.
	 */
	private static Activity s_mainActivity = null;
	/**
	 * The live login screen; it is set at the end of the instance onCreate and cleared in
	 * finish(), so webClose() does nothing when no screen is open.
	 */
	private static DFGodLikeLoginActivity s_loginActivity = null;
		
	// 뒤로가기 눌렀을 경우
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on ACTION_DOWN only; every other key and action goes on to the default
		// dispatch.
		if( event.getAction() == KeyEvent.ACTION_DOWN ) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            	if(mWebView.canGoBack()) {
            		Log.d(TAG, "WebView Back");
            		mWebView.goBack();
            	} else {
            		Log.d(TAG, "WebView Close");
            	}
 
                // The back press is consumed even when there is no history, so the back key never
                // closes this screen; with an empty onBackPressed as well, only finish paths close
                // it.
                return true;
            }
        }
 
        return super.dispatchKeyEvent(event);
	}

	/**
	 * Order matters here: the layout is set before any findViewById, and the WebView is fully
	 * configured before loadUrl runs at the end.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "WebView OnCreate"); 
		super.onCreate(savedInstanceState);

	    // get the current screen mode (immersive or not)
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        // This check only chooses a log message; the hide and sticky flags are ORed onto the
        // current flags in either case.
        boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            Log.i(TAG, "Turning immersive mode mode off. ");
        } else {
            Log.i(TAG, "Turning immersive mode mode on.");
        }		

        // Navigation bar hiding:  Backwards compatible to ICS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Status bar hiding: Backwards compatible to Jellybean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Sticky immersive mode.
        // Note that this flag doesn't do anything by itself, it only augments the behavior
        // of HIDE_NAVIGATION and FLAG_FULLSCREEN.
        // Sticky immersive mode makes the navigation and status bars
        // semi-transparent, and the UI flag does not get cleared when the user interacts with
        // the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        // Applies the combined flags, which keep both the system bars hidden and the sticky
        // behaviour set on newer API levels.
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);


		Intent intent = getIntent();
		// UIState defaults to 1 when the extra is absent, which leaves every navigation button
		// visible; login always sends 0.
		int UIState = intent.getIntExtra("UIState", 1);
		String url = intent.getStringExtra("url");
		setContentView(R.layout.webviewlayout);
	
		//WebView Layout 설정
		if( UIState == 0 ) { // 버튼 제거
			// With UIState 0 the whole webUi bar is removed, so none of the buttons wired below
			// can be seen.
			LinearLayout layout_mi = findViewById(R.id.webUi);
			layout_mi.setVisibility(View.GONE);
		} else if( UIState == 2 ) {
			// With UIState 2 the bar stays, but back, forward and reload are hidden.
			ImageButton btnBack = findViewById(R.id.webBack);
			btnBack.setVisibility(View.GONE);
			
			ImageButton btnFront = findViewById(R.id.webForward);
			btnFront.setVisibility(View.GONE);
			
			ImageButton btnReload = findViewById(R.id.reload);
			btnReload.setVisibility(View.GONE);
		}
					
		//화면 회전 설정
		
		int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		// The screen is locked to landscape, and the sensor picks which of the two landscape
		// directions is used.
		Log.d(TAG, "onCreate : Orientation : "+orientation);
		setRequestedOrientation(orientation);

		
		// 웹뷰 설정 정보 Layout에서 가져오기
		mWebView = findViewById(R.id.webview);
		
		// 웹뷰 이벤트 클라이언트 설정
		mWebView.setWebViewClient(new InnerWebViewClient());
		mWebView.setWebChromeClient(new InnerWebViewChromeClient());
		// Clearing the cache here, together with LOAD_NO_CACHE below, means every page is fetched
		// from the network and none is served from an earlier session.
		mWebView.clearCache(true);
		// The name "WebVewJSI" must match the window.WebVewJSI reference in the script that
		// onPageFinished injects; otherwise getHtml is never reached.
		mWebView.addJavascriptInterface(new WebViewJavascriptInterface(), "WebVewJSI");

		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true); // 사용자 스크립트 실행 가능
		settings.setDatabaseEnabled(true);  // 자바스크립트 Local db 사용
		settings.setGeolocationEnabled(true);  // 지리정보
		settings.setDomStorageEnabled(true); // 저장공간 사용
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 콘텐츠 캐시 사용 안 함
		
		// 웹뷰 닫기 버튼
		ImageButton btnClose = findViewById(R.id.close);
		// The close button is hidden in every UIState, so closing comes from webClose() or from
		// the page's finishWebViewActivity() call.
		btnClose.setVisibility(View.GONE);
		
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// 웹뷰 뒤로가기 버튼
		ImageButton btnWebBack = findViewById(R.id.webBack);
		btnWebBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if( mWebView.canGoBack() == true ) {
					mWebView.goBack();
				}
			}
		});
		
		// 웹뷰 새로고침 버튼
		ImageButton btnReload = findViewById(R.id.reload);
		btnReload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWebView.reload();
			}
		});
	
		
		// 웹뷰 앞으로가기 버튼
		ImageButton btnWebForward = findViewById(R.id.webForward);
		btnWebForward.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if( mWebView.canGoForward() == true ) {
					mWebView.goForward();
				}
			}
		});
		
		// 웹뷰 url 읽기
		mWebView.loadUrl(url);
		
		// Published only after loadUrl, so webClose() can reach this instance from then until
		// finish().
		s_loginActivity = this;
		
	}

	public void finish() {
		// Clears the static reference before the Activity closes, so that a later webClose() does
		// not finish an instance that is already closed.
		s_loginActivity = null;
		super.finish();
	}
	
	/**
	 * Left empty so the default back behaviour never finishes this screen.
	 */
	public void onBackPressed() {
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private class InnerWebViewClient extends WebViewClient {
		/**
		 * mailto links are sent to a mail app with ACTION_SENDTO and are never loaded in the
		 * WebView. Every other URL falls through to the base client, which lets the WebView load
		 * it.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean bOverride = false;
			if (url.startsWith("mailto:")) {
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				try {
					startActivity(it);
				} catch (ActivityNotFoundException e) {
					// 메일 앱이 없으면 페이지에 머무름
				}
				// The override is reported even when no mail app exists, so the WebView stays on
				// the current page and does not try to load the mailto URL.
				bOverride = true;
			} else {
				bOverride = super.shouldOverrideUrlLoading(view, url);
			}
			
			return bOverride;
		}
		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
		}
		
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, url); 
			
			// Runs after every finished page and passes the body's innerHTML to getHtml. A page
			// that ends the login by printing JSON as its body therefore reaches native code
			// without any URL checks.
			view.loadUrl("javascript:window.WebVewJSI.getHtml" +
		             "(document.getElementsByTagName('body')[0].innerHTML);");
			
			// Cookies are written to storage after each page, so the login session lasts beyond
			// this Activity. Before API 21 this uses CookieSyncManager; from 21 it uses
			// CookieManager.flush.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //API 21 이전
				CookieSyncManager.getInstance().sync();
			}else{
				CookieManager.getInstance().flush();
			}
			
			super.onPageFinished(view, url);
		}
		
		//api 23에서 deprecated
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			// Shows the error text to the user and calls nativeJsonParsing with an empty string in
			// place of a JSON body.
			Toast.makeText(DFGodLikeLoginActivity.this, "Error : "+description, Toast.LENGTH_LONG).show();
			DFGodLikeLoginActivity.nativeJsonParsing("");
		}
		
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			// The base client cancels the load, so this dialog only explains why; its single
			// button just dismisses it.
			super.onReceivedSslError(view, handler, error);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(DFGodLikeLoginActivity.this);
			String message = "Certificate error.";
			// Picks a message for the primary error; any other code keeps the generic "Certificate
			// error." text.
			switch(error.getPrimaryError()) {
			case SslError.SSL_EXPIRED:
				message = "Certificate has expired.";
				break;
			case SslError.SSL_IDMISMATCH:
				message = "Certificate ID is mismatched.";
				break;
			case SslError.SSL_NOTYETVALID:
				message = "Certificate is not yet valid.";
				break;
			case SslError.SSL_UNTRUSTED:
				message = "Certificate is untrusted.";
				break;
			}
			
			builder.setMessage(message);
			builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.create().show();
		}
		
	}
	
	/**
	 * Every callback passes straight to the base WebChromeClient, so geolocation prompts and
	 * database quota requests get its default handling.
	 */
	private class InnerWebViewChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			
		}
		
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}

		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long quota,
				long estimatedDatabaseSize, long totalQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
		}
	}

	/**
	 * Methods exposed to page script under "WebVewJSI". WebView calls them on its own background
	 * thread, not on the UI thread.
	 */
	private class WebViewJavascriptInterface {

		@JavascriptInterface
		public void finishWebViewActivity() {
			// Lets the page close the login screen itself, and through finish() this also clears
			// s_loginActivity.
			DFGodLikeLoginActivity.this.finish();
        }
		
		@JavascriptInterface
		public void getHtml(String html) {
			// 로그인 응답 내용은 로그에 남기지 않음
			Log.d(TAG,"getHtml : length "+(html == null ? 0 : html.length()));
			// Bodies that are not JSON, such as normal login form pages, are ignored, so native
			// code only ever gets parseable JSON from this path.
			if(isJson(html)){
				DFGodLikeLoginActivity.nativeJsonParsing(html);
			}
		}
		
		/**
		 * Accepts text if it parses as either a JSON object or a JSON array. For example, "{}" and
		 * "[]" both return true, and plain HTML fails both parses and returns false.
		 */
		public boolean isJson(String Json) {
		    try {
		        new JSONObject(Json);
		    } catch(JSONException ex) {
		        try {
		            new JSONArray(Json);
		        } catch(JSONException ex1) {
		            return false;
		        }
		    }
		    return true;
		}
		
	}
	
	/**
	 * Implemented in a native library. It gets either a JSON body from getHtml or an empty string
	 * from onReceivedError.
	 */
	public native static void nativeJsonParsing(String JsonString);
	public WebView mWebView;
	
	/**
	 * Records the Activity that login will start this screen from; it must be called before login.
	 */
	public static void onCreate(Activity activity) {
		Log.d(TAG, "GodLike onCreate");
		s_mainActivity = activity;
	}
	
	public static void init() {
	}
	
	/**
	 * Lets code outside this Activity close the open login screen.
	 */
	public static void webClose() {
		if( s_loginActivity != null ) {
			s_loginActivity.finish();
		}
	}
	
	/**
	 * Starts the login screen for url from the registered Activity.
	 */
	public static void login(String url) {
		Log.d(TAG, "GodLike Login : " + url);
		
		Intent intent = new Intent(s_mainActivity, DFGodLikeLoginActivity.class);
		intent.putExtra("url", url);
		
		int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;	
		intent.putExtra("orientation", orientation);
		// UIState 0 removes the whole navigation bar, so the user can only move within the page.
		intent.putExtra("UIState", 0);
		
		s_mainActivity.startActivity(intent);


	}
	
	public static void logout(String url) {
		
	}
}
