/*
 * Shows a web form in a full-screen WebView. start() puts the form parameters into the intent as a
 * serializable extra, and onCreate appends their query string to the form URL from resources. The
 * WebView's history is saved and restored with the activity, and Back walks that history before
 * leaving.
 */
package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.projectstate.QuoteExporter.WebFormParams;

/**
 * Shows the web order form, opened with the product and colour references of the configuration
 * being sent.
 */
public class WebViewFormActivity extends AppCompatActivity {

  private static final String PARAMS_KEY = "WebViewFormParamsKey";

  private WebView webView;

  public static void start(final Activity activity, final WebFormParams params) {
    final Intent intent = new Intent(activity, WebViewFormActivity.class);
    intent.putExtra(PARAMS_KEY, params);
    activity.startActivity(intent);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The params are read on every creation but used only on a first load.
    final WebFormParams params = (WebFormParams) getIntent().getSerializableExtra(PARAMS_KEY);
    setTitle(getString(R.string.webview_form_title));
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    // A plain WebViewClient keeps the pages the form navigates to inside this WebView instead of
    // handing them to a browser.
    webView.setWebViewClient(new WebViewClient());
    setContentView(webView);
    // On recreation the saved WebView state brings back the pages and history, so the form is not
    // loaded again from the start.
    if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(getString(R.string.webview_form_url) + params.queryString);
    }
  }

  /** Back goes through the form's own pages first. */
  @Override
  public void onBackPressed() {
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Writes the WebView's history into the same bundle that onCreate later passes to
    // restoreState.
    webView.saveState(outState);
  }
}
