/*
 * Resolves how direct sending is configured, from a theme resource, and which send type goes with
 * it. getStyle reads the resource; getSender and getEnabledSender build on it. All three cache
 * their first result in static fields, so later calls ignore the context passed in.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.sealy.R;
import com.talrerel.osmose.core.persistence.SendType;

public final class DirectSender {
    public static enum SenderStyle {
      DISABLED,
      ENABLED,
      LINK;
    }

    /**
     * Null until the first getStyle call; any resolved id other than the two known ones means
     * DISABLED.
     */
    private static SenderStyle style;

    public static SenderStyle getStyle(final Context context) {
        if (style == null) {
            final int sendStyle = ResourceUtils.resolveResourceId(context, R.id.direct_sender_style_value);
            switch (sendStyle) {
                case R.id.direct_sender_style_enabled: style = SenderStyle.ENABLED; break;
                case R.id.direct_sender_style_link: style = SenderStyle.LINK; break;
                default: style = SenderStyle.DISABLED;
            }
        }
        return style;
    }

    public static boolean isEnabled(final Context context) {
        return !getStyle(context).equals(SenderStyle.DISABLED);
    }

    /**
     * Null means not yet computed and absent means sending is disabled; a send type that enables
     * mail is replaced by MAIL.
     */
    private static Optional<SendType> senderOption;

    public static Optional<SendType> getSender(final Context context) {
        if (senderOption == null) {
            if (getStyle(context).equals(SenderStyle.DISABLED)) {
                senderOption = Optional.absent();
            } else {
                senderOption = Optional.of(SendLabels.getSendType(context));
                if (senderOption.get().enableMail()) {
                    senderOption = Optional.of(SendType.MAIL);
                }
            }
        }
        return senderOption;
    }

    /**
     * Present only when a sender exists and the send type enables mail, in which case it holds
     * that send type itself rather than MAIL.
     */
    private static Optional<SendType> enabledSenderOption;

    public static Optional<SendType> getEnabledSender(
            final Context context
    ) {
        if (enabledSenderOption == null) {
            if (getSender(context).isPresent()) {
                final SendType sendType = SendLabels.getSendType(context);
                if (sendType.enableMail()) {
                    enabledSenderOption = Optional.of(sendType);
                } else {
                    enabledSenderOption = Optional.absent();
                }
            } else {
                enabledSenderOption = Optional.absent();
            }
        }
        return enabledSenderOption;
    }
}
