/*
 * Stand-in for the phone's web engine, a host that is not here. loadUrl fetches the page and tells the
 * WebViewClient as a browser would (onPageStarted, onReceivedError when the page can't be read, onPageFinished);
 * "javascript:window.NAME.METHOD(...)" calls METHOD of the JavaScript interface added as NAME, with the
 * fetched page's body (its inner HTML) as its argument. It runs no other script.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@Implements(WebView.class)
public class ShadowWebEngine extends ShadowWebView {
	private static final Pattern SCRIPT = Pattern.compile("javascript:window\\.(\\w+)\\.(\\w+)\\(.*", Pattern.DOTALL);
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	@RealObject
	private WebView _webView;
	private String _body = "";

	@Implementation
	protected void loadUrl(String url) {
		Matcher script = SCRIPT.matcher(url);
		if (script.matches()) {
			call(getJavascriptInterface(script.group(1)), script.group(2));
			return;
		}
		super.loadUrl(url);
		pushEntryToHistory(url);
		WebViewClient client = getWebViewClient();
		client.onPageStarted(_webView, url, null);
		// The fetch and every client callback run inside loadUrl, unlike Android's WebView, which
		// loads asynchronously and reports later. Any other javascript: URL also lands here: new
		// URL throws for that scheme, so onReceivedError is called instead of a script running.
		try (InputStream in = new URL(url).openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Matcher body = BODY.matcher(page);
			_body = body.find() ? body.group(1) : page;
		} catch (IOException e) {
			_body = "";
			client.onReceivedError(_webView, WebViewClient.ERROR_CONNECT, e.toString(), url);
		}
		client.onPageFinished(_webView, url);
	}

	private void call(Object jsi, String name) {
		if (jsi == null) {
			return;
		}
		for (Method method : jsi.getClass().getMethods()) {
			if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
				try {
					method.setAccessible(true);
					method.invoke(jsi, method.getParameterCount() == 0 ? new Object[0] : new Object[] { _body });
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				return;
			}
		}
	}
}
