package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A registry layered over another: its own parsers are tried first, then those of the parent
 * except the ones removed here.
 */
public class InheritableParserRegistry extends ParserRegistry
{
	/**
	 * @param parent the registry whose parsers are inherited
	 * @param removed parsers of the parent that this registry does not use
	 * @param added parsers tried before those of the parent
	 */
	public InheritableParserRegistry(ParserRegistry parent, Set<? extends Parser> removed, Set<? extends Parser> added)
	{
		super(added);
		if (parent == null)
			throw new NullPointerException("parent");
		_parent = parent;
		_removed = Collections.unmodifiableSet(new HashSet<Parser>(removed));
	}

	@Override
	public Parser findParser(BaseBinaryFieldFacade field)
	{
		Parser parser = super.findParser(field);
		if (parser != null)
			return parser;
		parser = _parent.findParser(field);
		if (parser != null && _removed.contains(parser))
			return findParser(field, getParsers());
		return parser;
	}

	/**
	 * Returns the own parsers, then those of the parent that are not removed.
	 */
	@Override
	protected List<Parser> getParsers()
	{
		List<Parser> parsers = new ArrayList<Parser>(super.getParsers());
		for (Parser parser : _parent.getParsers())
			if (!_removed.contains(parser))
				parsers.add(parser);
		return parsers;
	}

	private final ParserRegistry _parent;
	private final Set<Parser> _removed;
}
