/*
 * Holds a default language and an ordered list of available languages, and turns a requested
 * language into a TranslationChoice of main and fallback keys.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.talrerel.osmose.core.model.objects.runtime.TranslationChoice;

import java.io.Serializable;
import java.util.List;

/**
 * Langue par défaut et langues de traduction disponibles.
 */
public class TranslationPossibilities implements Serializable {

    private final String defaultLanguage;
    private final List<TranslationAvailableLanguage> availableLanguages;

    public TranslationPossibilities(
            final String defaultLanguage,
            final List<TranslationAvailableLanguage> langIDs) {
        // An empty default is stored as null so it can never equal a requested language, while a
        // null default stays null.
        if (defaultLanguage != null && defaultLanguage.isEmpty()) {
            this.defaultLanguage = null;
        } else {
            this.defaultLanguage = defaultLanguage;
        }
        this.availableLanguages = langIDs;
    }

    /**
     * Choisit parmi les traductions disponibles. Si la langue demandée est la langue par défaut ou n'est pas
     * disponible, les clés retournées sont <code>null</code>.
     */
    public final TranslationChoice chooseTranslation(final String desiredLanguage) {
        final String chosenKey;
        final String fallbackKey;
        if (this.defaultLanguage != null && this.defaultLanguage.equalsIgnoreCase(desiredLanguage)) {
            chosenKey = fallbackKey = null;
        } else {
            TranslationAvailableLanguage selectedLanguage = null;
            for (final TranslationAvailableLanguage language : this.availableLanguages) {
                if (language.matches(desiredLanguage)) {
                    selectedLanguage = language;
                    break;
                }
            }
            chosenKey = selectedLanguage == null ? null : selectedLanguage.mainLanguageId != null ? selectedLanguage.mainLanguageId.toString() : null;
            fallbackKey = selectedLanguage == null ? null : selectedLanguage.fallbackLanguageId != null ? selectedLanguage.fallbackLanguageId.toString() : null;
        }
        return new TranslationChoice(chosenKey, fallbackKey);
    }
}
