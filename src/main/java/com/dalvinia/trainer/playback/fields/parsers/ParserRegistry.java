package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Finds the parser that splits a field into its children: the first registered parser that
 * understands the field. A parser is never applied to a field that it (or the parser of an
 * enclosing field) split out, so splitting always ends.
 */
public class ParserRegistry
{
	protected ParserRegistry(Collection<? extends Parser> parsers)
	{
		_parsers = Collections.unmodifiableList(new ArrayList<Parser>(parsers));
	}

	/**
	 * Returns the registry of the built-in parsers: form bodies and queries
	 * ({@link W3FormParser}) and multipart form bodies ({@link MultipartParser}).
	 */
	public static ParserRegistry getGlobalParserRegistry()
	{
		return GLOBAL;
	}

	/**
	 * Returns the parser that splits the field, or null if none applies.
	 */
	public Parser findParser(BaseBinaryFieldFacade field)
	{
		return findParser(field, _parsers);
	}

	/**
	 * Returns the first of the parsers that applies to the field.
	 */
	protected static Parser findParser(BaseBinaryFieldFacade field, Collection<? extends Parser> parsers)
	{
		for (Parser parser : parsers)
			if (!isEnclosingParser(field, parser) && parser.canParse(field))
				return parser;
		return null;
	}

	/**
	 * Returns the parsers in the order they are tried.
	 */
	protected List<Parser> getParsers()
	{
		return _parsers;
	}

	private static boolean isEnclosingParser(BaseBinaryFieldFacade field, Parser parser)
	{
		for (FieldFacade f = field; f != null; f = f.getParent())
			if (f instanceof BaseBinaryFieldFacade && ((BaseBinaryFieldFacade) f).getOriginatingParser() == parser)
				return true;
		return false;
	}

	private final List<Parser> _parsers;

	private static final ParserRegistry GLOBAL = new ParserRegistry(
			Arrays.<Parser>asList(W3FormParser.INSTANCE, MultipartParser.INSTANCE));
}
