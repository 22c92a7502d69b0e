package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;

import java.util.Collections;
import java.util.Set;

/**
 * An assignment whose fields read a user variable that extractors, added to the transactions
 * whose responses provide the value, assign during playback.
 */
public abstract class UserStateVariableAssignment extends Assignment
{
	/**
	 * Tag of the extractors that automatic state management adds.
	 */
	public static final String EXTRACTOR_TAG = "ASM";

	/**
	 * Returns the name wished for the variable: the name of the field's pair, else the field's
	 * display name.
	 */
	protected String suggestVariableName(AssignmentContext context)
	{
		FieldFacade field = context.getField();
		String name = field == null ? null : FieldFacades.lookupName(field);
		if ((name == null || name.isEmpty()) && field != null)
			name = field.getDisplayName();
		return name;
	}

	/**
	 * Returns the variable of this assignment (the same for all fields it is applied to).
	 */
	public String getVariableName(AssignmentContext context)
	{
		return context.getVariableName(suggestVariableName(context));
	}

	/**
	 * Returns a source that reads the variable.
	 */
	public DataSource getSource(AssignmentContext context)
	{
		return new UserStateSource<Http>(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM),
										 getVariableName(context));
	}

	/**
	 * Tests whether the variable holds the value already in the encoded form the fields' parents
	 * require; false by default.
	 */
	protected boolean isOverridingParentEncoding()
	{
		return false;
	}

	/**
	 * Adds a prepared extractor to the transaction, in place of an extractor that an earlier run
	 * of automatic state management added there for the same variables.
	 */
	protected void addExtractor(HttpExtractor extractor, HttpTransaction txn)
	{
		prepareExtractor(extractor);
		HttpExtractorList extractors = txn.getExtractors();
		for (int i = extractors.size() - 1; i >= 0; i--)
			if (EXTRACTOR_TAG.equals(extractors.getExtractor(i).getTag())
					&& extractor.getUserVariableNames().equals(extractors.getExtractor(i).getUserVariableNames()))
				extractors.removeExtractor(i);
		extractors.addExtractor(extractor);
	}

	/**
	 * Marks an extractor as added by automatic state management.
	 */
	protected void prepareExtractor(HttpExtractor extractor)
	{
		extractor.setTag(EXTRACTOR_TAG);
	}

	/**
	 * Chooses the variable's name.
	 */
	@Override
	public void initalizeSourcePrerequisites(AssignmentContext context)
	{
		getVariableName(context);
	}

	/**
	 * Makes the field read the variable.
	 */
	@Override
	public void configureField(AssignmentContext context)
	{
		context.setFieldSource(getSource(context), isOverridingParentEncoding());
	}

	@Override
	public Set<FieldFacade> getDependancies()
	{
		return Collections.emptySet();
	}

	/**
	 * Assignments of the same class are equal here; subclasses compare what they extract.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass();
	}

	@Override
	public int hashCode()
	{
		return getClass().getName().hashCode();
	}
}
