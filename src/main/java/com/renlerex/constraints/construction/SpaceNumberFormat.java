package com.renlerex.constraints.construction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SpaceNumberFormat implements Serializable {
	private static final long serialVersionUID = 4003965556338992704L;
	private final ArrayList<Token> tokens;


	SpaceNumberFormat() {
		this.tokens = new ArrayList<Token>();
	}


	/**
	 * Clones the format.
	 *
	 * @param format Format to clone.
	 */
	SpaceNumberFormat(SpaceNumberFormat format) {
		// Each token is cloned rather than shared, so later edits to this format's tokens leave
		// the source's token objects untouched.
		this.tokens = new ArrayList<Token>(format.tokens.size());

		try {
			for (Token token : format.tokens) {
				this.tokens.add((Token) token.clone());
			}
		} catch (CloneNotSupportedException e) {
			// If a clone fails, this format keeps only the tokens cloned before the failure.
			e.printStackTrace();
		}
	}


	/**
	 * Returns the live list, so changes made through it alter this format.
	 */
	ArrayList<Token> getTokens() {
		return tokens;
	}


	/**
	 * @param spaceNumber Space number to create matcher for.
	 * @return a matcher built from the tokens of this format, one optional or
	 * required group per token.
	 */
	Matcher createMatcher(String spaceNumber) {
		StringBuilder build = new StringBuilder();

		// Each token becomes one group, with "?" added when optional; e.g. tokens "A" (required)
		// and "[0-9]+" (optional) give "(A)([0-9]+)?".
		for (Token token : tokens) {
			// building a regexp
			build.append('(');
			build.append(token.getRegex());
			build.append(')');

			if (token.isOptional()) {
				build.append('?');
			}
		}

		Pattern pattern = Pattern.compile(build.toString());
		return pattern.matcher(spaceNumber);
	}


	/**
	 * @param spaceNumber space number string.
	 * @return <code>true</code> if <code>spaceNumber</code> matches this
	 * SpaceNumberFormat, or if the format has no tokens.
	 */
	boolean matches(String spaceNumber) {
		// Needed because an empty pattern would match only the empty string.
		if (this.tokens.isEmpty()) {
			return true;
		}

		// The whole string must match, not just a prefix or substring.
		return createMatcher(spaceNumber).matches();
	}


	/**
	 * @return a human-readable version of the space number format.
	 */
	final String getDisplayText() {
		StringBuilder build = new StringBuilder();

		for (Token token : tokens) {
			build.append(token.getDisplayText());
		}

		return build.toString();
	}


	/**
	 * @return sample text that can be matched with this space number format.
	 */
	final String getSampleText() {
		StringBuilder build = new StringBuilder();

		for (Token token : tokens) {
			build.append(token.getSampleText());
		}

		return build.toString();
	}
}
