package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;

import java.util.Set;

/**
 * A registry layered over another that splits, with pattern based parsers, the values its parent
 * does not split.
 */
public class FieldSplitterRegistry extends ParserRegistry
{
	public FieldSplitterRegistry(ParserRegistry parent, Set<? extends PatternizedParser> splitters)
	{
		super(splitters);
		if (parent == null)
			throw new NullPointerException("parent");
		_parent = parent;
	}

	@Override
	public Parser findParser(BaseBinaryFieldFacade field)
	{
		Parser parser = _parent.findParser(field);
		if (parser != null)
			return parser;
		return super.findParser(field);
	}

	private final ParserRegistry _parent;
}
