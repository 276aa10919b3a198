/*
 * Tests DFGodLikeLoginActivity against a local HTTP server that really serves each page. Before
 * each test a fresh plain Activity is registered through onCreate. Each test calls login with a
 * page address and builds the screen from the intent that login started. ShadowEngine.received
 * records what reaches the native side. The tests check the page load, the full-screen landscape
 * window, the JSON hand-off, the three ways to close, the navigation bar, mail links and the SSL
 * dialog.
 */
package com.zentelio.soulgauge.godlike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import host.ShadowEngine;

@RunWith(RobolectricTestRunner.class)
public class DFGodLikeLoginActivityTest {
	private HttpServer server;
	private String base;
	private Activity main;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// /json returns a body holding only a JSON text. Any other path returns a page naming
			// its path, so /a gives <p>page /a</p>.
			String page = path.equals("/json") ? "<html><body>{\"token\":\"t1\",\"user\":[1,2]}</body></html>"
					: "<html><body><p>page " + path + "</p></body></html>";
			byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
			// Sending the exact length makes the response fixed-length rather than chunked.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		main = Robolectric.buildActivity(Activity.class).setup().get();
		// login starts its screen from the registered activity, so each test needs a newly
		// registered one.
		DFGodLikeLoginActivity.onCreate(main);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Calls login with the url and takes the intent it started from main. It adds the UIState
	 * extra only when uiState is not null, so null leaves the screen's default. It then builds the
	 * screen through create, start and resume.
	 */
	private DFGodLikeLoginActivity open(String url, Integer uiState) {
		DFGodLikeLoginActivity.login(url);
		Intent intent = shadowOf(main).getNextStartedActivity();
		if (uiState != null) {
			intent.putExtra("UIState", uiState);
		}
		return Robolectric.buildActivity(DFGodLikeLoginActivity.class, intent).setup().get();
	}

	private ShadowWebView web(DFGodLikeLoginActivity login) {
		return shadowOf(login.mWebView);
	}

	@Test
	public void loginOpensFullScreenLandscapePage() {
		DFGodLikeLoginActivity login = open(base + "/login", null);
		assertEquals(base + "/login", web(login).getLastLoadedUrl());
		assertEquals(View.GONE, login.findViewById(R.id.webUi).getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, login.getRequestedOrientation());
		assertTrue(login.mWebView.getSettings().getJavaScriptEnabled());
		int flags = login.getWindow().getDecorView().getSystemUiVisibility();
		// The mask keeps only the full-screen bit, because other system UI flags may be set as
		// well.
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	@Test
	public void onlyJsonAnswerReachesEngine() throws Exception {
		open(base + "/json", null);
		// The engine receives exactly the text between the body tags, without the HTML around it.
		assertArrayEquals(new Object[] { "{\"token\":\"t1\",\"user\":[1,2]}" }, ShadowEngine.received.toArray());

		ShadowEngine.received.clear();
		open(base + "/welcome", null);
		// The /welcome page hands nothing to the engine.
		assertTrue(ShadowEngine.received.isEmpty());

		int port;
		// The socket is opened and closed again, so nothing listens on that port and the load
		// fails with a connection error.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		open("http://127.0.0.1:" + port + "/login", null);
		// A failed load shows a toast beginning "Error : " and still hands the engine one empty
		// string.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error : "));
		assertArrayEquals(new Object[] { "" }, ShadowEngine.received.toArray());
	}

	@Test
	public void engineAndPageAndButtonCloseScreen() {
		DFGodLikeLoginActivity login = open(base + "/a", null);
		// webClose is called statically, with no reference to the screen, yet it finishes the open
		// screen.
		DFGodLikeLoginActivity.webClose();
		assertTrue(login.isFinishing());

		login = open(base + "/a", null);
		// This script calls finishWebViewActivity on the interface registered under the name
		// WebVewJSI.
		login.mWebView.loadUrl("javascript:window.WebVewJSI.finishWebViewActivity();");
		assertTrue(login.isFinishing());

		login = open(base + "/a", null);
		login.findViewById(R.id.close).performClick();
		assertTrue(login.isFinishing());
	}

	@Test
	public void barAndBackKeyMoveWithinPages() {
		// UIState 1 shows the bar with all its buttons.
		DFGodLikeLoginActivity login = open(base + "/a", 1);
		assertEquals(View.VISIBLE, login.findViewById(R.id.webUi).getVisibility());
		login.mWebView.loadUrl(base + "/b");
		login.findViewById(R.id.webBack).performClick();
		// getOriginalUrl follows the history position, so back from /b gives /a and forward gives
		// /b again.
		assertEquals(base + "/a", login.mWebView.getOriginalUrl());
		login.findViewById(R.id.webForward).performClick();
		assertEquals(base + "/b", login.mWebView.getOriginalUrl());
		login.findViewById(R.id.reload).performClick();
		assertEquals(1, web(login).getReloadInvocations());
		// While there is history to go back to, the back key moves the page back a step rather
		// than closing the screen.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(base + "/a", login.mWebView.getOriginalUrl());
		List<Integer> typed = new ArrayList<>();
		View reload = login.findViewById(R.id.reload);
		// Keys other than back must still reach the focused view, which the reload button's
		// listener proves by recording KEYCODE_A.
		reload.setOnKeyListener((view, keyCode, event) -> typed.add(keyCode));
		reload.requestFocus();
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(List.of(KeyEvent.KEYCODE_A), typed);

		// UIState 2 shows the bar but hides its back, forward and reload buttons.
		login = open(base + "/a", 2);
		assertEquals(View.VISIBLE, login.findViewById(R.id.webUi).getVisibility());
		for (int id : new int[] { R.id.webBack, R.id.webForward, R.id.reload }) {
			assertEquals(View.GONE, login.findViewById(id).getVisibility());
		}
	}

	@Test
	public void mailLinkStartsMailApp() {
		DFGodLikeLoginActivity login = open(base + "/a", null);
		WebViewClient client = web(login).getWebViewClient();
		// A mailto link is taken over: true keeps the WebView from loading it, and an
		// ACTION_SENDTO intent carries the address instead.
		assertTrue(client.shouldOverrideUrlLoading(login.mWebView, "mailto:help@example.com"));
		Intent mail = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:help@example.com", mail.getDataString());

		// An ordinary http link stays in the WebView and starts no activity.
		assertFalse(client.shouldOverrideUrlLoading(login.mWebView, base + "/b"));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void sslErrorShowsDialogNamingIt() {
		DFGodLikeLoginActivity login = open(base + "/a", null);
		WebViewClient client = web(login).getWebViewClient();
		int[] errors = { SslError.SSL_EXPIRED, SslError.SSL_INVALID };
		// Each error code has its own message, and SSL_INVALID gets the general "Certificate
		// error." text.
		String[] messages = { "Certificate has expired.", "Certificate error." };
		for (int i = 0; i < errors.length; i++) {
			// The handler is built directly and only the dialog is checked, not whether the
			// handler proceeds or cancels.
			client.onReceivedSslError(login.mWebView, new SslErrorHandler(), new SslError(errors[i], (SslCertificate) null, base));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(messages[i], shadowOf(dialog).getMessage());
			assertEquals("cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		}
	}
}
