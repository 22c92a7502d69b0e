package com.dalvinia.trainer.playback.fields.parsers;

/**
 * A parser that splits the text of single values (rather than whole bodies of a content type).
 * Custom parsers configured by the user, and assignment detectors that expose parts of values as
 * fields of their own, are string parsers.
 */
public interface StringParser extends Parser
{
}
