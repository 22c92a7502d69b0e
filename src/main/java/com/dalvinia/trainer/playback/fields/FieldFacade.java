package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;

import java.util.Collection;

/**
 * A view of one field of a recorded HTTP message (the start line, a header, a form field, a part
 * of the URL...). Fields form a tree: a field is made of its children. The facade tells the field's
 * recorded value and the data source that produces the value during playback, and lets a new
 * source be configured for it.
 * <p>
 * Facades are made fresh on demand; two facades of the same field are equal.
 */
public interface FieldFacade
{
	/**
	 * Returns the recorded value of the field.
	 */
	FieldData getField();

	/**
	 * Returns the field this field is part of, or null for the field of a whole message.
	 */
	FieldFacade getParent();

	/**
	 * Returns the fields this field is made of; empty for a field that is not split further.
	 */
	Collection<? extends FieldFacade> getChildren();

	/**
	 * Returns the name of the field within its parent.
	 */
	String getDisplayName();

	/**
	 * Returns the value for display purposes only.
	 */
	String getDisplayValue();

	/**
	 * Returns the recorded value as text.
	 */
	String getStringValue();

	/**
	 * Returns the data source that produces the value of this field during playback, or null if
	 * the field has no source of its own (e.g. it lies inside a region that another source
	 * produces).
	 *
	 * @param ignore_required_encoding true to get the source without the encoding that the
	 *        field's parent requires of its values (e.g. the URL encoding of a form field)
	 */
	DataSource getCurrentSource(boolean ignore_required_encoding);

	/**
	 * Returns a data source that produces the recorded value.
	 */
	DataSource getRecordedSource();

	/**
	 * Configures the source of the field's value for playback.
	 *
	 * @param source the new source
	 * @param override_parent_encoding true when the source already produces the value in the form
	 *        the parent requires, false to have the parent's encoding applied to it
	 * @param replacementMode what happens to sources already configured for parts of the field
	 */
	void setSource(DataSource source, boolean override_parent_encoding,
				   DataSourceReplacementConflictHandler replacementMode);

	/**
	 * Tests whether the field is of the given kind.
	 */
	boolean isType(FieldType type);
}
