/*
 * One language a translation can be served in, with the id of its main and fallback translations.
 */
package com.talrerel.osmose.core.model.objects.server;

import java.io.Serializable;

public class TranslationAvailableLanguage implements Serializable {

    public final Long mainLanguageId, fallbackLanguageId;

    private final String mainLanguage;

    public TranslationAvailableLanguage(String mainLanguage, Long mainLanguageId, Long fallbackLanguageId) {
        // A null or empty language name clears both the name and its id, so matches() is always
        // false and no main key can be chosen. The fallback id is kept either way.
        if (mainLanguage == null || mainLanguage.isEmpty()) {
            this.mainLanguage = null;
            this.mainLanguageId = null;
        } else {
            this.mainLanguage = mainLanguage;
            this.mainLanguageId = mainLanguageId;
        }
        this.fallbackLanguageId = fallbackLanguageId;
    }

    public final boolean matches(final String language) {
        return this.mainLanguage != null && this.mainLanguage.equalsIgnoreCase(language);
    }
}
