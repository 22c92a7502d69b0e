package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.TranslatableText;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.BearerTokenValueDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.regex.Pattern;

/**
 * Assigns an Authorization header a bearer token extracted from a response: the extracted
 * variable holds the token, and the header is sent as "Bearer " and the token.
 */
public class BearerTokenExtractionAssignment extends StickyRegExExtractionAssignment
{
	public BearerTokenExtractionAssignment(AssignmentSource source, Pattern pattern, int match_index, int group,
			EncodingMatch encoding, DataSource[] stickies, FieldFacade[] sticky_fields, HttpMessageFilter filter,
			TranslatableText custom_name)
	{
		super(source, pattern, match_index, group, encoding, stickies, sticky_fields, filter, custom_name);
	}

	@Override
	protected String suggestVariableName(AssignmentContext context)
	{
		return "bearer_token";
	}

	@Override
	public DataSource getSource(AssignmentContext context)
	{
		return new BearerTokenValueDataSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM),
											  getVariableName(context));
	}
}
