/*
 * Plain holder pairing a lookup key with its translated text; both start null and are set by the
 * parser and the DAO.
 */
package com.veldemex;

import org.apache.log4j.Logger;

public class Translation {
  private static Logger logger = Logger.getLogger(Translation.class);
	
  
  /**
   * Language codes; LANG_ENGLISH is the import fallback when a file names no target language.
   */
  public static String LANG_GERMAN = "de";
  public static String LANG_ENGLISH = "en";
  
	private String key;
	private String translationString;


	public String getKey() {
		return key;
	}

	public void setKey(String pKey) {
		this.key = pKey;
	}

	public String getTranslationString() {
		return translationString;
	}

	public void setTranslationString(String pVal) {
		this.translationString = pVal;
	}

}
