/*
 * Runs a JavaScript-enabled WebView whose client uses an exact-match URL table to decide which
 * navigations go ahead and which actions run, and tracks page loading. loadPageWithActions fills
 * the table and loads a page; the client then fades an optional loading view in or out and tells
 * an optional listener when loading starts or stops.
 */
package com.talrerel.osmose.android.util.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.util.AnimatorManager;
import com.talrerel.osmose.android.util.ViewUtils;

import java.util.Map;

public class TalrerelWebView extends WebView {
  public TalrerelWebView(final Context context) {
    super(context);
    this.init();
  }

  public TalrerelWebView(final Context context, final AttributeSet attributeSet) {
    super(context, attributeSet);
    this.init();
  }

  public TalrerelWebView(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
    this.init();
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void init() {
    final LoadingClient loadingClient = new LoadingClient();
    this.client = loadingClient;
    this.setWebViewClient(loadingClient);
    this.setWebChromeClient(new WebChromeClient());
    this.getSettings().setJavaScriptEnabled(true);
  }

  /**
   * Reporting itself as a text editor lets input methods connect, so a soft keyboard can be shown
   * for fields in the page.
   */
  @Override // android.webkit.WebView, android.view.View
  public boolean onCheckIsTextEditor() {
    return true;
  }

  /**
   * The page URL is registered with no action so it passes the check; a map entry for the same URL
   * replaces it. A mapped URL still loads after its action runs, and any URL not in the table is
   * blocked.
   */
  public final void loadPageWithActions(
      final String url, final Map<String, Optional<Runnable>> map) {
    this.client.actions.clear();
    this.client.actions.put(url, Optional.absent());
    this.client.actions.putAll(map);
    loadUrl(url);
  }

  /**
   * The current loading state is applied to the new view straight away.
   */
  public final void setLoadingView(final View view) {
    this.client.loadingView = view;
    this.client.refreshLoadingView();
  }

  /**
   * The new listener is called once immediately, even when loading has not changed.
   */
  public final void setLoadingListener(final LoadingListener loadingListener) {
    this.client.listener = loadingListener;
    this.client.notifyListener();
  }

  public static final class LoadingClient extends WebViewClient {
    private View loadingView;
    private LoadingListener listener;

    public static boolean isLoading(LoadingClient loadingClient) {
      return loadingClient.loading;
    }

    /**
     * Both overloads answer through runAction; true cancels the navigation in the WebView.
     */
    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
      return runAction(url);
    }

    @TargetApi(24)
    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
      return runAction(request.getUrl().toString());
    }

    private LoadingClient() {}

    /** Runs the action registered for the URL, if any; unregistered URLs are not loaded here. */
    private boolean runAction(String url) {
      boolean containsKey = this.actions.containsKey(url);
      if (containsKey && this.actions.get(url).isPresent()) {
        this.actions.get(url).get().run();
      }
      return !containsKey;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
      super.onPageStarted(webView, url, bitmap);
      this.currentUrl = url;
      setLoading(true);
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String url) {
      super.onPageFinished(webView, url);
      // A finish for a URL other than the last one started, such as a redirect step, is ignored so
      // loading stays on.
      if (!this.currentUrl.equals(url)) {
        return;
      }
      setLoading(false);
    }

    /**
     * The loading view is animated on every call, but the listener hears only real changes, so two
     * starts in a row notify once.
     */
    private void setLoading(boolean loading) {
      boolean wasLoading = this.loading;
      this.loading = loading;
      refreshLoadingView();
      if (wasLoading == loading) {
        return;
      }
      notifyListener();
    }

    private void refreshLoadingView() {
      if (this.loadingView == null) {
        return;
      }
      // Running animations are cancelled first so a fade in and a fade out never overlap.
      AnimatorManager.cancelAnimations(this.loadingView);
      ViewUtils.AnimationBuilder.create(
              this.loadingView,
              this.loading ? ViewUtils.AnimationType.ALPHA_IN : ViewUtils.AnimationType.ALPHA_OUT)
          .start();
    }

    private void notifyListener() {
      if (this.listener == null) {
        return;
      }
      this.listener.onLoadingChanged();
    }

    private boolean loading = false;
    private final Map<String, Optional<Runnable>> actions = Maps.newHashMap();
    private String currentUrl = "";
  }

  public LoadingClient client;

  public interface LoadingListener {
    void onLoadingChanged();
  }
}
