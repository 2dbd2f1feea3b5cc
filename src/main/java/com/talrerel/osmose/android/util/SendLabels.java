/*
 * Chooses how a cart or project is sent and the label of its button. getSendType resolves a
 * resource id and matches it against three known ids. getLabel picks one of two strings based only
 * on the send type.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.persistence.SendType;

/**
 * The way a cart or a project is sent (the send_type_value setting) and the labels of the send
 * buttons.
 */
public final class SendLabels {

    public enum LabelType {
        SEND
    }

    /**
     * The send type the send_type_value resource selects; a value that names no type gives MAIL.
     */
    public static SendType getSendType(final Context context) {
        // Example: an id that resolves to send_type_store_form gives STORE_FORM. Any id outside
        // the three listed cases gives MAIL.
        switch (ResourceUtils.resolveResourceId(context, R.id.send_type_value)) {
            case R.id.send_type_connector: return SendType.CONNECTOR;
            case R.id.send_type_store_form: return SendType.STORE_FORM;
            case R.id.send_type_webview_form: return SendType.WEBVIEW_FORM;
            default: return SendType.MAIL;
        }
    }

    /**
     * The label of a button that sends with the given type; a furniture link opens the web page.
     */
    public static String getLabel(final Context context, final SendType type, final LabelType labelType) {
        // Only FURNITURE_LINK has its own label; every other type, MAIL included, shows the plain
        // send string.
        return context.getString(type == SendType.FURNITURE_LINK ? R.string.send_link_hardcoded : R.string.send);
    }
}
