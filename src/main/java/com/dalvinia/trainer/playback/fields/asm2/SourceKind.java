package com.dalvinia.trainer.playback.fields.asm2;

/**
 * The kind of dynamic source a token value was emitted by in the recording: a response body, a
 * response header, or a cookie (Set-Cookie).
 */
public enum SourceKind {
	RESPONSE_BODY,
	RESPONSE_HEADER,
	/**
	 * Ordinals follow declaration order, 0 to 2, so reordering changes ordinal() and enum sorting.
	 */
	SET_COOKIE
}
