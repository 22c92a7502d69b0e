package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.ContentFormFieldExtractor;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Arrays;

/**
 * Assigns a form field the value of the same named input field of a page: the value is extracted
 * from the page's response into a variable that the field reads.
 */
@SuppressWarnings("deprecation")
public class FormFieldValueAssignment extends UserStateVariableAssignment
{
	/**
	 * @param source the transaction whose response holds the input field
	 * @param namefield the name of the form field
	 * @param match_count which occurrence (from 1) of an input of that name holds the value
	 */
	public FormFieldValueAssignment(AssignmentSource source, FieldFacade namefield, int match_count)
	{
		_transaction = source.getTransaction();
		FieldData name = namefield.getField();
		_field_name = name instanceof BinaryValueFieldData ? ((BinaryValueFieldData) name).getBytes()
				: namefield.getStringValue().getBytes();
		_match_count = match_count;
	}

	@Override
	protected String suggestVariableName(AssignmentContext context)
	{
		return new String(_field_name);
	}

	@Override
	public void initalizeSourcePrerequisites(AssignmentContext context)
	{
		super.initalizeSourcePrerequisites(context);
		addExtractor(new ContentFormFieldExtractor(_field_name, getVariableName(context), _match_count), _transaction);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!super.equals(obj))
			return false;
		FormFieldValueAssignment other = (FormFieldValueAssignment) obj;
		return _transaction == other._transaction && _match_count == other._match_count
				&& Arrays.equals(_field_name, other._field_name);
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(_transaction) ^ Arrays.hashCode(_field_name) ^ _match_count;
	}

	@Override
	public String toString()
	{
		return "FormFieldValueAssignment[input '" + new String(_field_name) + "' #" + _match_count + " of "
			+ _transaction.getRequest().getRequestLine() + "]";
	}

	private final HttpTransaction _transaction;
	private final byte[] _field_name;
	private final int _match_count;
}
