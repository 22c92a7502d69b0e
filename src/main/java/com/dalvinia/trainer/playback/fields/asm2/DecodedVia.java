package com.dalvinia.trainer.playback.fields.asm2;

/**
 * The transform through which a candidate's value was matched in the source. NONE means the
 * recorded value was matched verbatim with no transform; the other cases mean the matched form in
 * the source is a transform of the recorded value rather than the value itself.
 */
public enum DecodedVia {
	/**
	 * Declared first, so it has ordinal 0 and sorts before every transformed case.
	 */
	NONE,
	PERCENT,
	BASE64,
	BASE64URL,
	QUOTED
}
