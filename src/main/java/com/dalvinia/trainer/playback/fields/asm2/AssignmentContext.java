package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.FieldFacade;

/**
 * What an assignment is applied with: the field being configured and the user variable the
 * assignment's source reads. One context serves all the fields that equal assignments are made to.
 */
public class AssignmentContext
{
	AssignmentContext(FieldAssignmentApplicator applicator, Assignment assignment)
	{
		_applicator = applicator;
		_assignment = assignment;
	}

	/**
	 * Returns the field being configured.
	 */
	public FieldFacade getField()
	{
		return _field;
	}

	void setField(FieldFacade field)
	{
		_field = field;
	}

	Assignment getAssignment()
	{
		return _assignment;
	}

	public FieldAssignmentApplicator getApplicator()
	{
		return _applicator;
	}

	/**
	 * Configures the source of the field; sources configured for parts of the field are replaced.
	 *
	 * @param override_parent_encoding true when the source produces the value already encoded the
	 *        way the field's parent requires
	 */
	public void setFieldSource(DataSource source, boolean override_parent_encoding)
	{
		_field.setSource(source, override_parent_encoding, DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED);
	}

	/**
	 * Returns the variable of this assignment; on the first call a name not used by any other
	 * assignment is made from the suggestion.
	 */
	public String getVariableName(String suggestion)
	{
		if (_variable_name == null)
			_variable_name = _applicator.allocateVariableName(suggestion);
		return _variable_name;
	}

	private final FieldAssignmentApplicator _applicator;
	private final Assignment _assignment;
	private FieldFacade _field;
	private String _variable_name;
}
