/*
 * Kinds of project sending, each flagging whether a screenshot is required and whether a secondary
 * mail send is enabled.
 */
package com.talrerel.osmose.core.persistence;

public enum SendType {
  CART(true, false),
  CONNECTOR(false, true),
  FURNITURE_LINK(false, false),
  MAIL(true, false),
  STORE_FORM(true, false),
  WEBVIEW_FORM(false, true);

  private final boolean needsScreenshot;
  private final boolean enableSecondaryMailSend;

  /**
   * The second argument is exposed as enableMail(); only CONNECTOR and WEBVIEW_FORM set it.
   */
  SendType(boolean needsScreenshot, boolean enableMail) {
    this.needsScreenshot = needsScreenshot;
    this.enableSecondaryMailSend = enableMail;
  }

  public final boolean needsScreenshot() {
    return needsScreenshot;
  }

  public final boolean enableMail() {
    return enableSecondaryMailSend;
  }
}
