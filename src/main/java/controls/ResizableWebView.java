package controls;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.valmelix.logger.Logger;

import xerox.cloudprint.Proxy;

/**
 * WebView of the web page and clipboard screens: tells a listener when the page is scrolled back
 * to the top or away from it, and takes the app's proxy.
 */
public class ResizableWebView extends WebView {

	public interface ScrollListener {
		void onScrolledTop();

		void onScrolledDown();
	}

	/**
	 * Login button of the HTTP authentication dialog: answers the request with the typed user and
	 * password.
	 */
	public static class HttpAuthClickListener implements DialogInterface.OnClickListener {
		private final HttpAuthHandler handler;
		private final EditText user;
		private final EditText password;

		public HttpAuthClickListener(HttpAuthHandler handler, EditText user, EditText password) {
			this.handler = handler;
			this.user = user;
			this.password = password;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			handler.proceed(user.getText().toString(), password.getText().toString());
		}
	}

	private ScrollListener scrollListener;
	private boolean atTop = true;

	public ResizableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrolledListener(ScrollListener listener) {
		scrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		boolean top = t == 0;
		if (scrollListener != null && top != atTop) {
			if (top) {
				scrollListener.onScrolledTop();
			} else {
				scrollListener.onScrolledDown();
			}
		}
		atTop = top;
	}

	/**
	 * Sets the process's proxy properties, which the platform's HTTP stack reads. False when they
	 * can't be set.
	 */
	public boolean setProxy(Proxy proxy) {
		try {
			String port = Integer.toString(proxy.getPort());
			System.setProperty("http.proxyHost", proxy.getHost());
			System.setProperty("http.proxyPort", port);
			System.setProperty("https.proxyHost", proxy.getHost());
			System.setProperty("https.proxyPort", port);
			return true;
		} catch (Exception e) {
			Logger.printStackTrace(e);
			return false;
		}
	}
}
