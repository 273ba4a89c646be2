/*
 * Emulates WebView page loads in Robolectric: both load methods end in started, which reports the
 * current progress, then finished, which parses the HTML via read into a title and text lines,
 * sets progress to 100 and redraws. Those lines and the one paint drive onDraw, capturePicture and
 * the measured content size alike.
 */
package com.valmelix.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the host's web page renderer (the WebView provider), which Robolectric lacks.
 * loadUrl fetches the page over HTTP off the main thread; on the main thread, as the platform
 * reports them, the WebViewClient hears onPageStarted and onPageFinished (onReceivedError first
 * when the fetch fails) and the WebChromeClient onProgressChanged up to 100. The page is drawn
 * plainly: its text, a line for each block, black on white. Measured unspecified, the view takes
 * the text's size; it keeps the frame its parent lays out. Registered for every Robolectric run,
 * the start command's included, in src/test/resources/robolectric.properties.
 */
@Implements(WebView.class)
public class PlainWebView extends ShadowWebView {

    /**
     * Case-insensitive and dot-all with a lazy body: the first title element, across line breaks,
     * as group 1.
     */
    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");

    @RealObject private WebView view;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> lines = new ArrayList<>();
    private String title;
    /**
     * 0 on a new view, 10 once loadUrl begins, 100 after each finished load, failed ones included.
     */
    private int progress;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        Handler main = new Handler(Looper.getMainLooper());
        progress = 10;
        // Posted before the fetch starts, so onPageStarted is queued ahead of anything the fetch
        // posts to the same looper.
        main.post(() -> started(url));
        Thread fetch = new Thread(() -> {
            try {
                // Non-HTTP schemes fail this cast with ClassCastException, which the catch turns
                // into the error path.
                HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                // An HTTP error status such as 404 makes getInputStream throw, so such pages take
                // the error path too.
                try (InputStream in = http.getInputStream()) {
                    String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    // Read after the body, getURL gives where a followed redirect ended, and that
                    // URL reaches onPageFinished.
                    main.post(() -> finished(http.getURL().toString(), html));
                }
            } catch (Exception e) {
                main.post(() -> {
                    if (getWebViewClient() != null) {
                        getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
                    }
                    // The empty page clears the old text and title and still brings progress to
                    // 100.
                    finished(url, "");
                });
            }
        });
        fetch.setDaemon(true);
        fetch.start();
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        String url = baseUrl == null ? "about:blank" : baseUrl;
        // Start and finish share one task; progress is not set to 10 here, so started reports 0 on
        // a new view or 100 after an earlier load.
        new Handler(Looper.getMainLooper()).post(() -> {
            started(url);
            finished(url, data);
        });
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }

    @Implementation
    @Override
    protected String getTitle() {
        return title != null ? title : super.getTitle();
    }

    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Only UNSPECIFIED takes the content size: an AT_MOST 500 spec gives 500 even for a
        // 300-pixel page.
        int width = View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.UNSPECIFIED
                ? contentWidth() : View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.UNSPECIFIED
                ? contentHeight() : View.MeasureSpec.getSize(heightSpec);
        ReflectionHelpers.callInstanceMethod(View.class, view, "setMeasuredDimension",
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // View's original setFrame through the reflector; calling setFrame on the view would come
        // back into this shadow.
        return reflector(ViewFrame.class, view).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // ascent() is negative, so the first baseline lies one ascent below the top margin.
        float y = margin() - paint().ascent();
        for (String line : lines) {
            canvas.drawText(line, margin(), y, paint());
            y += paint().getFontSpacing();
        }
    }

    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        onDraw(picture.beginRecording(contentWidth(), contentHeight()));
        picture.endRecording();
        return picture;
    }

    /** View's own setFrame, which the platform's renderer calls through to. */
    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    private void started(String url) {
        if (getWebViewClient() != null) {
            getWebViewClient().onPageStarted(view, url, null);
        }
        if (getWebChromeClient() != null) {
            getWebChromeClient().onProgressChanged(view, progress);
        }
    }

    private void finished(String url, String html) {
        read(html);
        progress = 100;
        if (getWebChromeClient() != null) {
            getWebChromeClient().onProgressChanged(view, progress);
        }
        if (getWebViewClient() != null) {
            getWebViewClient().onPageFinished(view, url);
        }
        view.invalidate();
    }

    /** The page's title and its text, a line for each block. */
    private void read(String html) {
        Matcher found = TITLE.matcher(html);
        // Taken from the raw HTML, since the head block holding the title is stripped next.
        title = found.find() ? found.group(1).trim() : null;
        // Drops head, script and style blocks (\1 makes the closing tag match the opening one),
        // turns br and p, div, h-digit, li and tr tags into newlines, strips the rest, collapses
        // other whitespace, then decodes entities with &amp; last: "<p>A &amp;amp; B</p><br>C"
        // gives the lines "A &amp; B" and "C".
        String text = html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1\\s*>", "")
                .replaceAll("(?i)<(br|/?(p|div|h\\d|li|tr))\\b[^>]*>", "\n")
                .replaceAll("<[^>]*>", "").replaceAll("[ \\t\\r\\f]+", " ")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&nbsp;", " ").replace("&amp;", "&");
        lines = new ArrayList<>();
        for (String line : text.split("\\s*\\n\\s*")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
    }

    private Paint paint() {
        paint.setColor(Color.BLACK);
        // 16 dp, re-read on each call: 32 pixels at density 2.
        paint.setTextSize(16 * view.getResources().getDisplayMetrics().density);
        return paint;
    }

    private int margin() {
        return Math.round(8 * view.getResources().getDisplayMetrics().density);
    }

    private int contentWidth() {
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, paint().measureText(line));
        }
        // At density 1, a widest line of 100.2 pixels gives 101 + 16 = 117; no lines give 16.
        return (int) Math.ceil(width) + 2 * margin();
    }

    private int contentHeight() {
        // 3 lines at a font spacing of 19 give 57 + 16 = 73 pixels.
        return Math.round(lines.size() * paint().getFontSpacing()) + 2 * margin();
    }
}
