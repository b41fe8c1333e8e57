package com.talnora.android.followme;

/**
 * A screen that shows translated text for its object's fields.
 */
public interface TranslationInterface {

	/** The text of fieldName in the user's language, or originalText when there is none. */
	String getTranslation(String fieldName, String originalText);
}
