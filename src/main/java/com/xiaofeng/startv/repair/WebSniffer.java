/*
 * Finds a playable media URL for a web page by loading it in a hidden WebView on the main thread
 * while the calling thread blocks. The WebView client watches every resource request, and the
 * first one whose path ends in a media extension is reported to a shared Outcome along with its
 * headers and cookie. Outcome's latch releases the waiting caller on that capture, on an error, or
 * after a 20-second timeout. The caller then closes the Outcome, so later callbacks do nothing,
 * and posts the WebView's teardown back to the main thread.
 */
package com.xiaofeng.startv.repair;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class WebSniffer {
    /**
     * Handler for the main looper; the WebView is created, used and destroyed only through tasks
     * posted here.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Must be called off the main thread: there, the posted setup task could only run after await
     * had already waited out its timeout. The given header map is updated in place with the
     * captured request's headers and cookie.
     */
    public static String resolve(String pageUrl, Map<String, String> requestHeaders) throws Exception {
        Outcome outcome = new Outcome(requestHeaders);
        AtomicReference<WebView> viewRef = new AtomicReference<>();
        MAIN.post(() -> {
            // Skips setup if the caller has already timed out or a result was already recorded
            // before this task ran.
            if (!outcome.open()) return;
            try {
                WebView webView = new WebView(SourceEngine.context());
                viewRef.set(webView);
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setAllowFileAccess(false);
                settings.setAllowContentAccess(false);
                settings.setMediaPlaybackRequiresUserGesture(false);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                // The User-Agent entry becomes the WebView's user agent string, and the whole
                // header map is still sent with the page load.
                if (requestHeaders.containsKey("User-Agent")) {
                    settings.setUserAgentString(requestHeaders.get("User-Agent"));
                }
                webView.setWebViewClient(new WebViewClient() {
                    @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        // Once a result is recorded or the caller has closed the Outcome, every
                        // further request gets an empty response, which stops further loading.
                        if (!outcome.open()) return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                        String url = request.getUrl().toString();
                        String path = request.getUrl().getPath();
                        // Media requests are captured and answered with an empty body instead of being loaded
                        if (path != null && path.toLowerCase(Locale.ROOT).matches(".*\\.(m3u8|mp4|mpd|mkv|flv|ts)$")) {
                            try {
                                // Reads the cookie jar for this exact media URL, so any session
                                // cookies the page set travel with the returned address.
                                String cookie = CookieManager.getInstance().getCookie(url);
                                outcome.media(url, request.getRequestHeaders(), cookie);
                            } catch (Throwable error) { outcome.fail(error); }
                            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                        }
                        return super.shouldInterceptRequest(view, request);
                    }

                    @Override public void onPageFinished(WebView view, String url) {
                        try {
                            // Mutes and plays the first video element after load. With the
                            // user-gesture requirement turned off, this lets the player start and
                            // request its stream, which shouldInterceptRequest can then capture.
                            String script = "(function(){var v=document.querySelector('video');if(v){v.muted=true;v.play();}})()";
                            outcome.runIfOpen(() -> view.evaluateJavascript(script, null));
                        } catch (Throwable error) { outcome.fail(error); }
                    }
                });
                // Loads with a copy of the headers, so the later putAll in media does not change
                // the map the WebView is reading.
                outcome.runIfOpen(() -> webView.loadUrl(pageUrl, new LinkedHashMap<>(requestHeaders)));
            } catch (Throwable error) {
                outcome.fail(error);
            }
        });

        try {
            return outcome.await(20, TimeUnit.SECONDS);
        } finally {
            // Closing first turns every WebView callback still queued or running into a no-op
            // before the view is torn down.
            outcome.close();
            MAIN.post(() -> {
                // getAndSet makes teardown happen at most once. The value is null when setup never
                // ran or the constructor threw.
                WebView webView = viewRef.getAndSet(null);
                if (webView == null) return;
                try {
                    try {
                        // Detaching the client and stopping the load come before destroy. The
                        // inner finally still destroys the view if either step throws, and the
                        // outer catch only logs.
                        webView.setWebViewClient(null);
                        webView.stopLoading();
                    } finally {
                        webView.destroy();
                    }
                } catch (Throwable error) {
                    Log.w("STARTV_SOURCE", "WebView cleanup failed", error);
                }
            });
        }
    }

    /**
     * One-shot result shared between the caller and the main thread, guarded by its own monitor.
     * The first media or fail call counts the latch down, and open() then reports false, so later
     * reports are ignored.
     */
    private static final class Outcome {
        final CountDownLatch ready = new CountDownLatch(1);
        final Map<String, String> headers;
        private String found;
        private Throwable error;
        private boolean closed;

        Outcome(Map<String, String> headers) { this.headers = headers; }
        synchronized boolean open() { return !closed && ready.getCount() != 0L; }
        synchronized void close() { closed = true; }
        synchronized void runIfOpen(Runnable action) { if (open()) action.run(); }
        synchronized void media(String url, Map<String,String> requestHeaders, String cookie) {
            if (!open()) return;
            headers.putAll(requestHeaders);
            if (cookie != null && !cookie.isEmpty()) headers.put("Cookie", cookie);
            found = url;
            ready.countDown();
        }
        synchronized void fail(Throwable throwable) {
            if (!open()) return;
            error = throwable;
            ready.countDown();
        }

        /**
         * Waits outside the lock so that media and fail can still get in. The checks then run in a
         * fixed order: cancellation, then timeout, then error, then the case where no URL was
         * recorded.
         */
        String await(long timeout, TimeUnit unit) throws Exception {
            boolean done = ready.await(timeout, unit);
            synchronized (this) {
                if (Thread.currentThread().isInterrupted() || closed) throw new InterruptedException("网页解析已取消");
                if (!done) throw new SocketTimeoutException("网页解析超时，请换线路或解析接口");
                if (error != null) throw new IOException("网页解析不可用", error);
                if (found == null) throw new SourceEngine.PlaybackResolveException("网页未返回媒体地址");
                return found;
            }
        }
    }
}
