package com.dalvinia.trainer.playback.fields;

/**
 * Kinds of fields.
 */
public enum FieldType
{
	/** The value half of a name/value pair, or a value without a name. */
	Value,
	/** A field made of a name and a value, e.g. a header or a form field. */
	NameValuePair
}
