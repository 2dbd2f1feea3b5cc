/*
 * Keeps a preferred and a fallback language code, treating an empty code the same as none so
 * callers can test presence with the has-methods alone.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import java.io.Serializable;

/**
 * Stores language preferences for translations when retrieving data.
 */
public class TranslationChoice implements Serializable {

    private final String preferredLanguage;
    private final String fallbackLanguage;

    public TranslationChoice(final String preferredLanguage, final String fallbackLanguage) {
        // Empty strings become null and null stays null: with ("", "fr") the preferred language is
        // null, hasPreferredLanguage() is false, and the fallback is "fr".
        this.preferredLanguage = preferredLanguage == null || !preferredLanguage.isEmpty() ? preferredLanguage : null;
        this.fallbackLanguage = fallbackLanguage == null || !fallbackLanguage.isEmpty() ? fallbackLanguage : null;
    }

    public final boolean hasPreferredLanguage() {
        return this.preferredLanguage != null;
    }

    public final String preferredLanguage() {
        return this.preferredLanguage;
    }

    public final boolean hasFallbackLanguage() {
        return this.fallbackLanguage != null;
    }

    public final String fallbackLanguage() {
        return this.fallbackLanguage;
    }
}
