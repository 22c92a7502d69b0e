package com.dalvinia.trainer.playback.fields.asm2;

/**
 * How sure a detector is that an assignment gives a field its right value during playback. From
 * best to worst: ExternallyConfigured (the field was configured by the user or through the API and
 * must be left alone), DEFINITE, PARTIAL, LOOKSLIKE, MISDIRECTED.
 */
public enum AssignmentConfidence
{
	/** The value provably comes from the source (e.g. a form field of a form that posts to the field's request). */
	DEFINITE(4),
	/** The value comes from the source, but the source only partly fits (e.g. a form of the same site). */
	PARTIAL(3),
	/** The source merely looks like it provides the value (e.g. by the name of a variable). */
	LOOKSLIKE(2),
	/** The value is found in the source, but the source points elsewhere (e.g. a form posting to another site). */
	MISDIRECTED(1),
	/** The field is configured by someone else; no detector may assign it. */
	ExternallyConfigured(5);

	private AssignmentConfidence(int rank)
	{
		_rank = rank;
	}

	public boolean isBetterThan(AssignmentConfidence other)
	{
		return other == null || _rank > other._rank;
	}

	public boolean isWorseThan(AssignmentConfidence other)
	{
		return other != null && _rank < other._rank;
	}

	/**
	 * Returns the worse of the two confidences (null counts as worst).
	 */
	public static AssignmentConfidence leastConfidence(AssignmentConfidence a, AssignmentConfidence b)
	{
		if (a == null || b == null)
			return null;
		return a.isWorseThan(b) ? a : b;
	}

	/**
	 * Returns the better of the two confidences (null counts as worst).
	 */
	public static AssignmentConfidence bestConfidence(AssignmentConfidence a, AssignmentConfidence b)
	{
		if (a == null)
			return b;
		if (b == null)
			return a;
		return a.isBetterThan(b) ? a : b;
	}

	private final int _rank;
}
