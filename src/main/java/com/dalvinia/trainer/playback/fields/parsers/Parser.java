package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.List;

/**
 * Splits the value of a field into the fields it is made of (e.g. a form body into its form
 * fields).
 */
public interface Parser
{
	/**
	 * Tests whether this parser understands the value of the field.
	 */
	boolean canParse(BaseBinaryFieldFacade field);

	/**
	 * Returns the fields the value is made of, created through the factory methods of the field
	 * (e.g. {@link BaseBinaryFieldFacade#createNameValueChild}).
	 */
	List<? extends FieldFacade> parse(BaseBinaryFieldFacade field);
}
