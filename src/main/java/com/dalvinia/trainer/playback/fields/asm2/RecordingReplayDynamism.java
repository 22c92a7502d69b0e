package com.dalvinia.trainer.playback.fields.asm2;

/**
 * The recording-replay dynamism check: a candidate is only dynamic if its value differs between
 * the recording and the replay in the same position. Factored as a pure static judge so the rule is
 * testable without a recording fixture.
 */
public final class RecordingReplayDynamism {

	/**
	 * Dynamism verdict for a candidate. DYNAMIC means the value differs between the recording and
	 * the replay at the same locus. NOT_PROVEN means recording-replay dynamism was not established
	 * and the candidate must not be treated as dynamic.
	 */
	public enum Verdict {
		DYNAMIC,
		NOT_PROVEN
	}

	/**
	 * Never instantiated; only the static judges are used.
	 */
	private RecordingReplayDynamism() {
	}

	/**
	 * Judges the dynamism of a candidate whose recording and replay values are both addressable by
	 * a stable name (for example a GET parameter or a response header). DYNAMIC means both values
	 * were present and they differ. NOT_PROVEN means either value is missing (the recording-replay
	 * check cannot be performed, so dynamism is not proven) or the two values are equal.
	 *
	 * @param recordedValue the value the token held in the recording, or null if unknown.
	 * @param replayValueOrNull the value the token held in the replay at the same locus, or null.
	 */
	public static Verdict judgeNamedLocus(String recordedValue, String replayValueOrNull) {
		// A missing value on either side is never DYNAMIC. Equality is exact and case-sensitive,
		// so "abc" against "ABC" is DYNAMIC.
		if (recordedValue == null || replayValueOrNull == null)
			return Verdict.NOT_PROVEN;
		return recordedValue.equals(replayValueOrNull) ? Verdict.NOT_PROVEN : Verdict.DYNAMIC;
	}

	/**
	 * Judges the dynamism of a body-located candidate (a value matched by substring rather than by
	 * name). DYNAMIC means the replay body does NOT contain the value the token held in the
	 * recording. NOT_PROVEN means either input is missing (the recording-replay check cannot be
	 * performed), or the replay body still contains the recorded value.
	 *
	 * @param matchedValue the value the token held in the recording, or null if unknown.
	 * @param replayBodyTextOrNull the text of the replay's body at the same page and transaction, or
	 *     null when no such replay transaction exists.
	 */
	public static Verdict judgeBodyValue(String matchedValue, String replayBodyTextOrNull) {
		if (matchedValue == null || replayBodyTextOrNull == null)
			return Verdict.NOT_PROVEN;
		// This is containment, not equality. Recorded "abc123" against a replay body holding
		// "x=abc1234" is NOT_PROVEN, because the recorded value occurs inside the longer one. An
		// empty matchedValue is always NOT_PROVEN, since every string contains "".
		return replayBodyTextOrNull.contains(matchedValue) ? Verdict.NOT_PROVEN : Verdict.DYNAMIC;
	}
}
