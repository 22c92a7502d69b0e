package com.dalvinia.trainer.playback.fields.asm2;

/**
 * The value-uniqueness scorer: a value only qualifies as a dynamic-source candidate if it is
 * unique enough to be a token rather than a template echo or a repeated constant. Kept as a pure
 * component so it is directly testable.
 */
public final class ValueUniquenessScorer {

	/**
	 * Minimum value length to qualify. A shorter value is too likely to recur as an ordinary value,
	 * so it cannot be trusted as a dynamic-source correlation key.
	 */
	public static final int MIN_CANDIDATE_LENGTH = 16;

	/**
	 * Entropy floor, in bits per character (Shannon). A high-entropy, token-like value scores at or
	 * above this; a low-entropy value such as a repeated character or a short cycled sequence scores
	 * below it.
	 */
	public static final double MIN_ENTROPY_FLOOR = 2.5d;

	/**
	 * Returns whether the value is unique enough to be a dynamic-source candidate. It qualifies when
	 * it is at least MIN_CANDIDATE_LENGTH characters long and its Shannon entropy is at or above
	 * MIN_ENTROPY_FLOOR.
	 */
	public boolean qualifies(String value) {
		if (value == null)
			return false;
		// A 15-character value fails here however varied its characters are.
		if (value.length() < MIN_CANDIDATE_LENGTH)
			return false;
		// "abababababababab" has 16 characters but only 1.0 bit per character, so it is rejected.
		// Sixteen distinct characters score 4.0 and pass. Equal use of six symbols, at about 2.58,
		// is the least that clears 2.5, while five give about 2.32.
		if (shannonEntropyPerChar(value) < MIN_ENTROPY_FLOOR)
			return false;
		return true;
	}

	/**
	 * Returns a non-negative uniqueness score for ranking candidates: higher is better. The score is
	 * the Shannon entropy per character scaled by the value length, so a longer unique token
	 * outweighs a short one carrying the same entropy, and divided by the distinct-source count
	 * (at least 1), so a value that recurs in many places ranks lower than a one-off value. A null
	 * or empty value scores zero.
	 */
	public double score(String value, int distinctSourceCount) {
		if (value == null || value.isEmpty())
			return 0d;
		// Zero or negative counts become 1, which avoids division by zero and a negative score.
		final int recurrence = Math.max(1, distinctSourceCount);
		final double entropy = shannonEntropyPerChar(value);
		// Sixteen distinct characters give 4.0 * 16 = 64. Found in 2 sources, that becomes 32.
		return entropy * value.length() / recurrence;
	}

	/**
	 * Shannon entropy in bits per character: H = -sum(p * log2(p)). Computed over a counts table
	 * indexed by char, covering the full UTF-16 code unit range.
	 */
	private double shannonEntropyPerChar(String value) {
		final int len = value.length();
		if (len == 0)
			return 0d;
		// One slot per UTF-16 code unit, 65536 ints, is allocated on every call whatever the
		// length. A surrogate pair counts as two separate characters.
		final int[] counts = new int[Character.MAX_VALUE + 1];
		for (int i = 0; i < len; i++)
			counts[value.charAt(i)]++;
		double entropy = 0d;
		for (int c = 0; c < counts.length; c++) {
			final int count = counts[c];
			if (count == 0)
				continue;
			final double p = (double) count / len;
			entropy -= p * (Math.log(p) / LOG2);
		}
		return entropy;
	}

	private static final double LOG2 = Math.log(2d);
}
