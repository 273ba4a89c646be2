/*
 * Shows a browser screen where the user enters an address, browses, bookmarks pages, and captures
 * the loaded page as a bitmap that is written to storage and sent to a print job. Typed addresses
 * go through webViewGo, whose _loading flag blocks new loads until the WebViewClient reports the
 * page finished or failed. Those same callbacks show or hide the print, refresh and back/forward
 * menu items. Each lifecycle callback first consults LockSmithWrapper and KeyManager. When they
 * refuse, creation, start and new intents are deferred through needsCreate, needsStart and
 * pendingIntent, and a later callback replays them through the private perform methods.
 */
package com.cymelia.mobileprint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valmelix.FPIntent;
import com.valmelix.FPReflect;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.LockSmithHelper.KeyManager;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.valmelix.transformer.wrapper.PathWrapper;
import com.valmelix.transformer.wrapper.WebViewHelper;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.IntentLauncher;

import controls.ActionableEditText;
import controls.ResizableWebView;

import java.net.URI;
import java.net.URL;

public class WebCaptureActivity extends BasicActivity {

	/**
	 * Maximum number of title characters kept by getValidFilename before unsafe characters are
	 * replaced.
	 */
	private static final int FILE_NAME_LENGTH = 25;
	private static final String HTTP = "http";
	/**
	 * Bundle key under which performSaveInstanceState stores the address field text and
	 * performCreate reads it back to reload the page.
	 */
	private static final String ON_SAVE_URL = "onSaveState url";

	/**
	 * Height-to-width ratio of the portrait page.
	 */
	private static final float TO_LETTER_HEIGHT = PageSizes.PORTRAIT_SIZE[1]
			/ PageSizes.PORTRAIT_SIZE[0];

	/**
	 * Log tag used by every Logger call in this activity.
	 */
	String TAG = FPReflect.getSimpleName(WebCaptureActivity.class);

	MenuItem _printMenu;
	MenuItem _refreshLoading;
	/**
	 * Filled from the page title in onPageFinished and used by saveAsBookmark as the default
	 * bookmark title.
	 */
	String titleFromWebpage;
	/**
	 * Updated in onPageStarted. It prefills the bookmark URL and is the fallback address when a
	 * bookmark result carries no data.
	 */
	String currentUrl;
	private MenuItem _menuGoBack;
	private MenuItem _menuGoFwd;
	private MenuItem _menuShowBookMarks;
	private ImageButton go;
	private EditText textUrl;
	/** title edit text. */
	private EditText titlebookmark;
	/** bookmark databse instance. */
	private BookmarkDatabase _bookmarkDb;

	/**
	 * Loads the typed address when the go button is tapped. Empty text is ignored, so the keyboard
	 * stays open and nothing loads.
	 */
	private View.OnClickListener goListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imageGo) {

				String urlString = getUrlField().getText().toString();

				if (!TextUtils.isEmpty(urlString)) {
					AppServices.hideKeyboard(WebCaptureActivity.this,
							getUrlField().getWindowToken());
					webViewGo(urlString);

				}
			}

		}
	};
	/**
	 * Set once any load finishes or fails. onCreateOptionsMenu uses it to decide whether the print
	 * item starts visible.
	 */
	boolean webPageLoaded;

	/**
	 * Gives the page more room by hiding the address field and go button when the page scrolls
	 * down, and shows them again at the top.
	 */
	private ResizableWebView.ScrollListener _topScrollListener = new ResizableWebView.ScrollListener() {

		@Override
		public void onScrolledTop() {
			getUrlField().setVisibility(View.VISIBLE);
			go.setVisibility(View.VISIBLE);
		}

		@Override
		public void onScrolledDown() {
			getUrlField().setVisibility(View.GONE);
			go.setVisibility(View.GONE);
		}

	};

	@Override
	protected int getChildLayout() {
		return R.layout.web;
	}

	final void webViewGo(String urlString) {
		if (_loading == false) {

			URL tmp = null;

			try {
				URI addr = new URI(urlString);

				if (!addr.isAbsolute()) {
					tmp = new URL(HTTP, urlString, "");
				} else
					tmp = addr.toURL();
			} catch (Exception e) {
				Logger.e(TAG, "webViewGo:", e);
				try {
					tmp = parseUserInputToURL(urlString);
				} catch (Exception ee) {
					Logger.e(TAG, "webViewGo:", ee);
				}
			}

			if (tmp != null) {
				// Cleared again only by onPageFinished or onReceivedError. Until then, further
				// calls to webViewGo do nothing.
				_loading = true;
				WebViewHelper.loadUrlCompat(getWebView(), tmp.toExternalForm());

			} else {

				AppServices.showMessage(this, R.string.SDE_WEB_ADDRESS_NOT);
			}

		}

	}

	/**
	 * Parses user input of the form host:port[/path] into an http URL, since the URI/URL
	 * construction above does not handle a port given this way.
	 * 
	 * @return the URL
	 */
	private URL parseUserInputToURL(String uriString) throws Exception {

		// Worked example: for "example.com:8080/docs" the colon is at 11 and the slash at 16,
		// giving domain "example.com", port 8080 and path "/docs". For "myhost:81" no slash
		// follows, so pathStart is the length and the path stays empty. Without any colon,
		// portIndex is -1 and substring throws, which webViewGo catches.
		int portIndex = uriString.lastIndexOf(':');
		int pathStart = uriString.indexOf('/', portIndex);
		if (pathStart < 0) {

			pathStart = uriString.length();

		}

		String domain = uriString.substring(0, portIndex);

		String port = uriString.substring(portIndex + 1, pathStart);

		String path = "";

		if (pathStart != uriString.length()) {
			path = uriString.substring(pathStart);
		}

		// A non-numeric port makes parseInt throw NumberFormatException, which the caller logs and
		// treats as an invalid address.
		return new URL(HTTP, domain, Integer.parseInt(port), path);
	}

	/**
	 * Set in performDestroy so WebView and write callbacks that arrive afterwards leave the UI
	 * alone.
	 */
	boolean _isDestroyed;

	boolean _loading;

	/**
	 * Real creation work, reached from onCreate directly or replayed later from onStart,
	 * onRestart, onResume or onNewIntent when creation was deferred. Android only accepts window
	 * features before content is added, so requestWindowFeature comes before super.onCreate and
	 * the view lookups below.
	 */
	private void performCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		getActionBar().setTitle(R.string.SDE_WEBPAGE);

		String url = null;

		if (savedInstanceState != null && savedInstanceState.containsKey(ON_SAVE_URL)) {

			url = savedInstanceState.getString(ON_SAVE_URL);
		}

		// The cast requires the layout's address field to be an ActionableEditText.
		ActionableEditText eUrl = (ActionableEditText) getUrlField();
		eUrl.setFocusableInTouchMode(true);

		go = (ImageButton) findViewById(R.id.imageGo);

		// Any action id with a nonzero low byte, or an Enter key-down, submits the field.
		// Returning false still lets the editor run its default handling.
		eUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Soft key pressed?
				if ((actionId & 0x00FF) != 0
						|| (((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {

					AppServices.hideKeyboard(WebCaptureActivity.this, getUrlField()
							.getWindowToken());
					webViewGo(v.getText().toString());
				}
				return false;
			}
		});

		go.setOnClickListener(goListener);
		eUrl.setTextColor(Color.BLACK);
		eUrl.setupActions();

		ResizableWebView webView = getWebView();

		WebViewHelper.setWebViewClientCompat(webView, new WebViewClient() {

			// Loads every link in this same WebView. Returning true tells WebView the navigation
			// was handled here.
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {

				WebViewHelper.loadUrlCompat(view, urlNewString);
				return true;
			}

			// Hides print and refresh while a page loads, so a half-loaded page cannot be
			// captured.
			public void onPageStarted(WebView view, String url, android.graphics.Bitmap b) {
				super.onPageStarted(view, url, b);

				if (!_isDestroyed) {
					setProgressBarIndeterminateVisibility(true);
					currentUrl = url;

					if (_printMenu != null) {
						_printMenu.setVisible(false);
						_refreshLoading.setVisible(false);
					}
				}
			}

			// Re-enables print and refresh, records the title, unlocks webViewGo and mirrors the
			// final URL, including redirects, into the address field.
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (!_isDestroyed) {
					titleFromWebpage = view.getTitle();
					setProgressBarIndeterminateVisibility(false);
					if (_printMenu != null) {
						_printMenu.setVisible(true);
						_refreshLoading.setVisible(true);
					}
					webPageLoaded = true;
					refreshNavigation();
					_loading = false;
					getUrlField().setText(url);
				}

			}

			// Handled like a finished load so the screen does not stay locked in the loading state
			// after a failure.
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (!_isDestroyed) {
					setProgressBarIndeterminateVisibility(false);
					if (_printMenu != null) {
						_printMenu.setVisible(true);
						_refreshLoading.setVisible(true);
					}
					webPageLoaded = true;
					refreshNavigation();
					_loading = false;
				}

			}

			// The handler is passed to the dialog's login button. Cancelling the dialog cancels the
			// request.
			public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host,
					String realm) {

				if (!_isDestroyed) {
					LayoutInflater i = LayoutInflater.from(WebCaptureActivity.this);

					// The user and password fields are found by tag, so the dialog layout must
					// carry these exact tags.
					View dialogView = i.inflate(R.layout.ctrl_auth_dialog, null);
					EditText et = (EditText) dialogView.findViewWithTag("auth_dialog_user");
					EditText et1 = (EditText) dialogView.findViewWithTag("auth_dialog_passwd");
					new AlertDialog.Builder(WebCaptureActivity.this)
							.setCancelable(true)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									handler.cancel();
								}
							})
							.setPositiveButton(R.string.SDE_LOGIN,
									new ResizableWebView.HttpAuthClickListener(handler, et, et1))
							.setMessage(R.string.SDE_AUTHENTICATION_REQUIRED).setView(dialogView)
							.show();
				}
			}
		});

		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// Together with overview mode and the wide viewport, a scale of 1 lets the page start
		// zoomed out to fit its width.
		webView.setInitialScale(1);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setUseWideViewPort(true);
		String cachePth = AppStorage.getOrCreateDir(AppStorage.getApplicationContext(this), "appcache", 0)
				.getAbsolutePath();
		webView.getSettings().setAppCachePath(cachePth);
		webView.setOnScrolledListener(_topScrollListener);

		// 1024 * 1024 * 4 = 4,194,304 bytes of application cache.
		webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 4);
		// A proxy is applied only when one is configured and enabled. A failure to apply it is
		// only logged, and loading continues without it.
		if ((_appState.getProxy() != null && _appState.getProxy().isUseProxy())
				&& !webView.setProxy(_appState.getProxy())) {
			Logger.d(TAG, " failed to set proxy os.ver=" + Build.VERSION.SDK);
		}

		setProgressBarIndeterminateVisibility(false);
		// Restores the page that was open when state was saved. It is null on a fresh start or
		// when the saved state came from the super-only path.
		if (url != null) {
			eUrl.setText(url);
			webViewGo(url);
		}
	}

	/**
	 * Marks the screen destroyed before releasing the WebView, so pending callbacks see
	 * _isDestroyed and skip UI updates. The write listener is dropped so a later createFile call
	 * builds a fresh one.
	 */
	private void performDestroy() {
		super.onDestroy();
		_isDestroyed = true;
		fileListener = null;
		ResizableWebView webView = getWebView();
		if (webView != null) {
			webView.clearCache(true);
			webView.clearHistory();
			webView.clearFormData();
			webView.freeMemory();
			webView.destroy();
		}
	}

	/**
	 * Syncs the back, forward and bookmarks items with the WebView history and the bookmark store.
	 * The items are null until onCreateOptionsMenu runs, hence the checks.
	 */
	protected void refreshNavigation() {

		if (_menuGoFwd != null) {
			_menuGoFwd.setVisible(getWebView().canGoForward());
		}
		if (_menuGoBack != null) {
			_menuGoBack.setVisible(getWebView().canGoBack());
		}

		if (_menuShowBookMarks != null) {
			_menuShowBookMarks.setVisible(isBookmarkAvailable());
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webpage_menu, menu);

		_printMenu = menu.findItem(R.id.menu_print);
		_menuGoFwd = menu.findItem(R.id.menu_forward);
		_menuGoBack = menu.findItem(R.id.menu_back);
		MenuItem mBookmark = menu.findItem(R.id.menu_add_bookmark);
		_refreshLoading = menu.findItem(R.id.menu_refresh);
		// set a title for the add bookmark item
		mBookmark.setTitle(getResources().getString(R.string.SDE_ADD_BOOKMARK));

		_menuShowBookMarks = menu.findItem(R.id.menu_show_bookmarks);
		// set a title for the show bookmarks item
		_menuShowBookMarks.setTitle(getResources().getString(R.string.SDE_SHARED_BOOKMARKS));
		_menuShowBookMarks.setVisible(isBookmarkAvailable());
		// A load that finished before the menu existed still shows print, because webPageLoaded
		// remembers it.
		_printMenu.setVisible(webPageLoaded);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			// Hides print and refresh during the capture. The write listener or cancelCapture
			// shows them again.
			case R.id.menu_print:
				if (getWebView() != null) {
					setProgressBarIndeterminateVisibility(true);
					printWebPage();
					_printMenu.setVisible(false);
					_refreshLoading.setVisible(false);
				}
				break;
			case R.id.menu_refresh:
				if (getWebView() != null) {
					getWebView().reload();
				}
				break;
			case R.id.menu_forward: {
				if (getWebView() != null && getWebView().canGoForward()) {
					getWebView().goForward();
					// The address field is set from the entry at the current index of a copied
					// back/forward list.
					WebBackForwardList items = getWebView().copyBackForwardList();
					WebHistoryItem item1 = items.getItemAtIndex(items.getCurrentIndex());
					getUrlField().setText(item1.getUrl());
				}
			}
				break;
			case R.id.menu_back: {
				if (getWebView() != null && getWebView().canGoBack()) {
					getWebView().goBack();
					WebBackForwardList items = getWebView().copyBackForwardList();
					WebHistoryItem item1 = items.getItemAtIndex(items.getCurrentIndex());
					getUrlField().setText(item1.getUrl());
				}
			}
				break;
			case R.id.menu_show_bookmarks: {
				if (getWebView() != null) {
					startBookmarkListActivity();
				}

			}
				break;
			case R.id.menu_add_bookmark: {

				if (getWebView() != null) {
					// The bookmark dialog is not modal to this code, so the reload starts while
					// the dialog is still open.
					saveAsBookmark();
					getWebView().reload();
				}
			}
				break;

			default:
				Logger.e(TAG, " not handling item=" + item.getItemId());
				break;
		}
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Checks if there is any bookmarks.
	 */
	private boolean isBookmarkAvailable() {
		// Bookmarks count as available whenever getBookmarks returns a non-null result.
		return (getBookmarksDB().getBookmarks() != null);
	}

	/**
	 * Returns the bookmark database instance
	 */
	private BookmarkDatabase getBookmarksDB() {
		// Created lazily on first use and reused. The add handler closes it after each insert.
		if (_bookmarkDb == null) {
			_bookmarkDb = new BookmarkDatabase(this);
		}
		return _bookmarkDb;
	}

	/** savebookmark as bookmark. */
	private void saveAsBookmark() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.bookmark_dialog);
		dialog.setTitle(getResources().getString(R.string.SDE_ADD) + " "
				+ getResources().getString(R.string.SDE_BOOKMARK));
		titlebookmark = (EditText) dialog.findViewById(R.id.bookmark_title);
		TextView textTitle = (TextView) dialog.findViewById(R.id.bookmark_title_text);
		textTitle.setText(getResources().getString(R.string.SDE_TITLE) + ":");

		textUrl = (EditText) dialog.findViewById(R.id.bookmark_url_dialog);
		titlebookmark.setText(titleFromWebpage);
		if (currentUrl == null) {
			currentUrl = "";
		}

		textUrl.setText(currentUrl);
		Button addBookmarkBtn = (Button) dialog.findViewById(R.id.bookmark_add_button);
		addBookmarkBtn.setVisibility(View.VISIBLE);
		addBookmarkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// matches("") is true only for the empty string, so whitespace-only text counts as
				// filled.
				boolean titleIsEmpty = titlebookmark.getText().toString().matches("");
				boolean urlIsEmpty = textUrl.getText().toString().matches("");

				String requiredTitle = getString(R.string.SDE_TITLE) + " "
						+ getString(R.string.SDE_REQUIRED);
				String requiredUrl = getString(R.string.SDE_URL) + " "
						+ getString(R.string.SDE_REQUIRED);
				String requiredTitleAndUrl = getString(R.string.SDE_TITLE) + " and "
						+ getString(R.string.SDE_URL) + " " + getString(R.string.SDE_REQUIRED);

				if (titleIsEmpty && urlIsEmpty) {
					Toast toast = Toast.makeText(WebCaptureActivity.this, requiredTitleAndUrl,
							Toast.LENGTH_SHORT);
					toast.show();

				} else if (!titleIsEmpty && !urlIsEmpty) {
					BookmarkDatabase bookmarkDB = getBookmarksDB();
					bookmarkDB.addBookmark(textUrl.getText().toString(), titlebookmark.getText()
							.toString());
					bookmarkDB.close();
					_menuShowBookMarks.setVisible(isBookmarkAvailable());
				} else if (titleIsEmpty) {
					Toast toast = Toast.makeText(WebCaptureActivity.this, requiredTitle,
							Toast.LENGTH_SHORT);
					toast.show();

				} else {
					Toast toast = Toast.makeText(WebCaptureActivity.this, requiredUrl,
							Toast.LENGTH_SHORT);
					toast.show();
				}

				dialog.dismiss();
			}
		});
		dialog.show();

	}

	/**
	 * Request code 0x88 is matched in performActivityResult to load the chosen bookmark.
	 */
	private void startBookmarkListActivity() {

		FPIntent i = new FPIntent(this, BookmarkListActivity.class);
		LockSmithWrapper.startActivityForResultCompat(this, i, 0x88);
	}

	/**
	 * A null result intent makes getStringExtra throw, and the catch falls back to currentUrl. A
	 * null address from either path loads nothing.
	 */
	private void performActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0x88) {
			String webaddress;
			try {
				webaddress = data.getStringExtra("LINK");
			} catch (Exception e) {
				webaddress = currentUrl;
			}

			if (webaddress != null) {

				webViewGo(webaddress);
				getUrlField().setText(webaddress);
			}
		}

	}

	final EditText getUrlField() {
		return (EditText) findViewById(R.id.enter_url);
	}

	private ResizableWebView getWebView() {
		return (ResizableWebView) findViewById(R.id.webView1);
	}

	/**
	 * Cached by getFileWriteListener and reset in performDestroy.
	 */
	private BitmapWriteTask.WriteListener fileListener = null;

	private BitmapWriteTask.WriteListener getFileWriteListener() {
		if (fileListener == null) {

			// A written file starts the print job and closes this screen. A null file means the
			// write failed, so the capture is cancelled and the menu restored.
			fileListener = new BitmapWriteTask.WriteListener() {

				@Override
				public void onWriteStart() {
					Logger.i(TAG, "fileListener - onWriteStart");
				}

				@Override
				public void onFileWritten(PathWrapper file) {
					if (!_isDestroyed) {
						if (file != null) {

							Logger.i(TAG, "fileListener - onFileWritten=" + file.getAbsolutePath());
							Intent intent = new FPIntent();
							intent.setType(AppServices.getMimeType(file.getName()));
							FPIntent.addFileExtra(intent, AppStorage.getUriFor(file));
							IntentLauncher.startPrintJob(WebCaptureActivity.this, file);
							finish();
						} else {
							cancelCapture();
						}
					}
				}
			};
		}

		return fileListener;
	}

	/**
	 * Keeps at most 25 characters, then replaces characters that are unsafe in file names. For
	 * example, "A/B: Report?" becomes "A_B_ Report_". A null or empty title gets the untitled
	 * string instead.
	 */
	public String getValidFilename(String title) {

		if (title == null || title.length() == 0)
			return getString(R.string.SDE_UNTITLED2);

		int maxSize = title.length() <= FILE_NAME_LENGTH ? title.length() : FILE_NAME_LENGTH;
		String validName = title.substring(0, maxSize);
		validName = validName.replace('"', '_');
		validName = validName.replace('*', '_');
		validName = validName.replace('>', '_');
		validName = validName.replace('<', '_');
		validName = validName.replace('/', '_');
		validName = validName.replace('\\', '_');
		validName = validName.replace('|', '_');
		validName = validName.replace('?', '_');
		validName = validName.replace(':', '_');
		return validName;
	}

	/**
	 * Captures only a fully loaded page (progress 100); otherwise it cancels at once. The width
	 * and height limits are read before the re-layout below changes the view's size, so they
	 * reflect the on-screen width. For example, a width of 1000 with a ratio of 1.5 gives
	 * maxHeight 1500.
	 */
	private void printWebPage() {

		String _path = AppStorage.getStorageDirectory().getPath();
		String file_name = getValidFilename(getWebView().getTitle());

		PathWrapper savedPath = new PathWrapper(_path, file_name);

		final ResizableWebView webView = getWebView();
		final int maxHeight = Math.round(webView.getWidth() * TO_LETTER_HEIGHT);
		final int outWidth = webView.getWidth();

		if (webView.getProgress() == 100) {

			// UNSPECIFIED specs let the WebView report its full content size instead of the
			// visible size.
			int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

			// measure and lay out the whole page so the snapshot covers it
			webView.measure(widthSpec, heightSpec);
			webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());

			try {

				Bitmap canvasBitmap = pictureDrawable2Bitmap(webView);

				final BitmapWriteTask task = new BitmapWriteTask(canvasBitmap, savedPath,
						getFileWriteListener());

				// Passes a target size only when the capture exceeds the page limits. Otherwise
				// the task writes the bitmap as is.
				if (canvasBitmap.getHeight() > maxHeight || canvasBitmap.getWidth() > outWidth) {
					Integer[] args = { outWidth, maxHeight };
					task.execute(args);
				} else
					task.execute();

			} catch (Throwable e) {

				Logger.e(TAG, " printWebPage:", e);
				cancelCapture();
			}

		} else {
			cancelCapture();
		}

	}

	/**
	 * Restores the menu and spinner to their idle state after a failed capture. It assumes the
	 * options menu already exists.
	 */
	private void cancelCapture() {
		Toast.makeText(this, "Unable to Process try again", Toast.LENGTH_LONG).show();
		setProgressBarIndeterminateVisibility(false);
		_refreshLoading.setVisible(true);

		_printMenu.setVisible(true);
	}

	/**
	 * Converts a {@link PictureDrawable} to a {@link Bitmap}.
	 * 
	 * @return The created bitmap instance. Remember to release by calling bitmap.recycle() in the
	 *         onDestroy of the Activity - should avoid an "Out of memory" exception.
	 */
	private static Bitmap pictureDrawable2Bitmap(PictureDrawable pictureDrawable) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(),
				pictureDrawable.getIntrinsicHeight(),
				Bitmap.Config.RGB_565
				);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawPicture(pictureDrawable.getPicture());
		return bitmap;
	}

	/**
	 * Allocates an RGB_565 bitmap at the measured size, set by the measure and layout in
	 * printWebPage, and renders the view into it.
	 */
	private static Bitmap pictureDrawable2Bitmap(ResizableWebView pictureDrawable) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(pictureDrawable.getMeasuredWidth(),
				pictureDrawable.getMeasuredHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(bitmap, 0, bitmap.getHeight(), new Paint());

		pictureDrawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Intent received while the key check refused. onResume delivers it through performNewIntent
	 * and clears it.
	 */
	private transient Intent pendingIntent;
	/**
	 * True while the last onResume skipped the real resume. Pause, stop, post-resume and state
	 * saving then go only to the super class.
	 */
	private transient boolean superLifecycle;
	/**
	 * True while onCreate could not enter the key scope. The first later lifecycle callback that
	 * passes its checks runs the stored creation.
	 */
	private transient boolean needsCreate;
	private transient boolean needsStart;
	/**
	 * Set when state was saved on the super-only path. That bundle lacks the saved URL, so the
	 * next onCreate passes null to performCreate.
	 */
	private transient boolean stateSavedBySuper;
	private transient Bundle savedState;
	private transient boolean usePersistableState;
	private transient Object savedPersistableState;

	/**
	 * Stores the address field text so performCreate can reload the same page after recreation.
	 */
	private void performSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ON_SAVE_URL, getUrlField().getText().toString());
	}

	private void performNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
	}

	private void performPause() {
		super.onPause();
	}

	private void performPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	private void performPostResume() {
		super.onPostResume();
	}

	private void performRestart() {
		super.onRestart();
	}

	private void performRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void performResume() {
		super.onResume();
	}

	private void performStart() {
		super.onStart();
	}

	private void performStop() {
		super.onStop();
	}

	private void performTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
	}

	private void performUserInteraction() {
		super.onUserInteraction();
	}

	/**
	 * Does nothing unless a valid key exists. Request code 65281 is answered inside this method
	 * and finishes the activity for result codes 1 to 4. Any other request first has its output
	 * grant revoked and then goes to performActivityResult.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (LockSmithWrapper.hasValidKey) {
			LockSmithWrapper.updatePromptState(true);

			if (requestCode == 65281) {
				if (resultCode == 1) {
					super.finish();
				} else if ((resultCode == 2) || (resultCode == 3)
						|| (resultCode == 4)) {
					LockSmithWrapper.showMdmPrompt(LockSmithWrapper.appContext, intent.getDataString(),
							resultCode);
					super.finish();
				}
			} else {
				LockSmithWrapper.revokeOutputGrant(this, requestCode, resultCode, intent);

				performActivityResult(requestCode, resultCode, intent);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without a key, the super class is still created with no state before finishing.
		if (!LockSmithWrapper.ensureKeyOrBlock(this)) {
			super.onCreate(null);
			super.finish();
			return;
		}

		// If the key scope cannot be entered, the bundle is kept and creation waits for onStart,
		// onRestart, onResume or onNewIntent.
		if (KeyManager.enterScope(this, true)) {
			try {
				needsCreate = false;
				LockSmithWrapper.invokeApplicationOnCreate();
				if (stateSavedBySuper) {
					performCreate(null);
				} else {
					performCreate(savedInstanceState);
				}

				// apply secure flag if necessary.
				LockSmithWrapper.applySecureFlag(getWindow());

			} finally {
				KeyManager.exitScope();
			}
		} else {
			needsCreate = true;
			savedState = savedInstanceState;
		}
	}

	@Override
	public void onDestroy() {
		// Skips WebView teardown when there is no key or creation never ran, since the views may
		// not be set up.
		if (!LockSmithWrapper.hasValidKey || needsCreate) {
			super.onDestroy();
			return;
		}

		performDestroy();
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		// When refused, the intent is kept for onResume to deliver after the key check passes.
		if (!LockSmithWrapper.hasValidKey || !KeyManager.checkActivity(this)) {
			pendingIntent = newIntent;
			super.onNewIntent(newIntent);
			return;
		}

		try {
			pendingIntent = null;
			LockSmithWrapper.invokeApplicationOnCreate();
			// Replays a deferred creation before the intent is delivered, so the views exist when
			// it is handled.
			if (needsCreate) {
				needsCreate = false;

				if (usePersistableState) {
					LockSmithWrapper.callOnCreate(this, savedState,
							(PersistableBundle) savedPersistableState);
					LockSmithWrapper.callOnPostCreate(this, savedState,
							(PersistableBundle) savedPersistableState);
				} else {
					performCreate(savedState);
					performPostCreate(savedState);

				}
			}

			if (needsStart) {
				needsStart = false;
				performStart();
			}

			performNewIntent(newIntent);

		} finally {
			KeyManager.exitScope();
		}
	}

	@Override
	protected void onPause() {
		// notify the prompt about the state change.
		LockSmithWrapper.updatePromptState(false);
		try {
			// Matches the path the last onResume took, so pause reaches the same layer that was
			// resumed.
			if (superLifecycle) {
				super.onPause();
			} else
				performPause();
		} finally {
			KeyManager.exitScope();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		if (!LockSmithWrapper.hasValidKey) {
			super.onPostCreate(null);
			super.finish();
			return;
		}

		// While creation is still deferred, only the super class sees post-create. The replay
		// paths call performPostCreate themselves.
		if (needsCreate)
			super.onPostCreate(savedInstanceState);
		else
			performPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		if (superLifecycle) {
			super.onPostResume();
		} else
			performPostResume();
	}

	@Override
	protected void onRestart() {
		if (!LockSmithWrapper.hasValidKey || !KeyManager.checkActivity(this)) {
			super.onRestart();
			return;
		}

		LockSmithWrapper.invokeApplicationOnCreate();
		try {
			// Runs deferred creation first. If the start was also deferred, it replays start then
			// stop, so the restart follows a stopped state.
			if (needsCreate) {
				needsCreate = false;

				if (usePersistableState) {
					LockSmithWrapper.callOnCreate(this, savedState,
							(PersistableBundle) savedPersistableState);
					LockSmithWrapper.callOnPostCreate(this, savedState,
							(PersistableBundle) savedPersistableState);
				} else {
					performCreate(savedState);
					performPostCreate(savedState);

				}
			}
			if (needsStart) {
				needsStart = false;
				performStart();
				performStop();
			}
			performRestart();
		} finally {
			KeyManager.exitScope();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		performRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume() {
		// The prompt state is updated unless the activity is finishing.
		if (!this.isFinishing())
			LockSmithWrapper.updatePromptState(true);

		PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);

		// Finishing, a screen that is off, a missing key or a failed activity check all resume
		// only the super class. superLifecycle then routes the matching pause and stop the same
		// way.
		if (this.isFinishing() || !pm.isScreenOn() || !LockSmithWrapper.hasValidKey
				|| !KeyManager.checkActivity(this)) {

			if (!pm.isScreenOn()) {
				Logger.d("LockSmithWrapper", "screen off .. skip on resume");
			}

			superLifecycle = true;
			super.onResume();
			return;
		}

		LockSmithWrapper.invokeApplicationOnCreate();
		// Replays, in lifecycle order, any deferred create, start and new intent before the real
		// resume.
		if (needsCreate) {
			needsCreate = false;

			if (usePersistableState) {
				LockSmithWrapper.callOnCreate(this, savedState,
						(PersistableBundle) savedPersistableState);
				LockSmithWrapper.callOnPostCreate(this, savedState,
						(PersistableBundle) savedPersistableState);
			} else {
				performCreate(savedState);
				performPostCreate(savedState);

			}
		}

		if (needsStart) {
			needsStart = false;
			performStart();
		}

		if (pendingIntent != null) {
			performNewIntent(pendingIntent);
			pendingIntent = null;
		}

		superLifecycle = false;
		// apply secure flag if necessary.
		LockSmithWrapper.applySecureFlag(getWindow());

		performResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// On the super-only path the URL is not saved, so the flag tells the next onCreate to
		// ignore the bundle.
		if (superLifecycle) {
			stateSavedBySuper = true;
			savedState = null;
			super.onSaveInstanceState(outState);
		} else {
			stateSavedBySuper = false;
			performSaveInstanceState(outState);
		}
	}

	@Override
	protected void onStart() {
		// Without a key or scope, only the super class starts and the real start is left for
		// onRestart, onResume or onNewIntent.
		if (!LockSmithWrapper.hasValidKey || !KeyManager.enterScope(this, true)) {
			needsStart = true;
			super.onStart();
			return;
		}

		try {
			needsStart = false;
			LockSmithWrapper.invokeApplicationOnCreate();
			if (needsCreate) {
				needsCreate = false;
				if (usePersistableState) {
					LockSmithWrapper.callOnCreate(this, savedState,
							(PersistableBundle) savedPersistableState);
					LockSmithWrapper.callOnPostCreate(this, savedState,
							(PersistableBundle) savedPersistableState);
				} else {
					performCreate(savedState);
					performPostCreate(savedState);

				}
			}

			performStart();

		} finally {
			KeyManager.exitScope();
		}
	}

	@Override
	protected void onStop() {
		// notify the prompt about the state change.
		LockSmithWrapper.updatePromptState(false);
		if (superLifecycle)
			super.onStop();
		else
			performStop();

		// Logs are flushed each time the screen stops.
		Logger.flushLogs();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		if (!LockSmithWrapper.hasValidKey) {
			super.onTitleChanged(title, color);
			super.finish();
			return;
		}
		// Until deferred creation runs, title changes reach only the super class.
		if (needsCreate)
			super.onTitleChanged(title, color);
		else
			performTitleChanged(title, color);
	}

	@Override
	public void onUserInteraction() {
		// Records user activity with KeyManager before normal handling, on every interaction.
		KeyManager.noteUserActivity();
		performUserInteraction();
	}

}
