package com.dalvinia.realbrowsers.model.conditions.comparison;

import com.aldelix.util.TextFactory;

/**
 * Ways to compare an actual text with an expected one. A null text counts as empty.
 */
public enum BinaryComparisons {
	/** the texts are the same, apart from leading and trailing white space */
	EQUAL {
		@Override
		public boolean compare(String actual, String expected) {
			return normalize(actual).equals(normalize(expected));
		}
	},
	/** the actual text contains the expected one */
	CONTAINS {
		@Override
		public boolean compare(String actual, String expected) {
			return normalize(actual).contains(normalize(expected));
		}
	};

	public abstract boolean compare(String actual, String expected);

	private static String normalize(String text) {
		return text == null ? "" : text.trim();
	}

	@Override
	public String toString() {
		return TextFactory.getText("BinaryComparisons." + name());
	}
}
