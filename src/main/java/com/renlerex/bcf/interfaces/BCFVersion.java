/*
 * Lists the BCF versions the agents handle, each paired with the text expected in an archive's
 * version entry.
 */
package com.renlerex.bcf.interfaces;

public enum BCFVersion {
    
    v2_0("2.0"),
    v2_1("2.1");

    private String text;

    private BCFVersion(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Matches each text case-insensitively, so "2.1" finds v2_1.
     */
    public static BCFVersion fromString(String text) {
    	if(text != null && !text.isEmpty()) {	        
	        for (BCFVersion b : BCFVersion.values()) {
	          if (text.equalsIgnoreCase(b.text)) {
	            return b;
	          }
	        }
    	}
        return null;
    }
}
