package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Facade for the Embedded FieldData for the {@link HttpMessage}. It is a complex field
 * that is made up of sub components.
 */
public class HttpMessageFieldFacade extends BaseComponentFieldFacade implements ComponentFieldFacade
{
	/**
	 * Field data for message.
	 */
	protected final HttpMessage _message;

	/**
	 * Saved value Field for the http message.
	 */
	protected final HttpMessageFieldData _field;

	/**
	 * Used to look up parsers for child elements.
	 */
	private final ParserRegistry _parser_registry;

	/**
	 * Constructs a HttpMessageFieldFacade using the global parser registry.
	 *
	 * @param message  HttpMessage containing header and body
	 */
	public HttpMessageFieldFacade(HttpMessage message)
	{
		// Delegates to the two-argument constructor with the global parser registry.
		this(message, ParserRegistry.getGlobalParserRegistry());
	}

	/**
	 * Constructs a HttpMessageFieldFacade for the given message.
	 *
	 * @param message  HttpMessage containing header and body
	 * @param registry Component parser registry for child components' facades
	 */
	public HttpMessageFieldFacade(HttpMessage message, ParserRegistry registry)
	{
		// The facade has no parent. Its relative id has the form "message(<uuid>)", so a null
		// message fails here with NullPointerException before the registry check.
		super(null,
			  new FieldFacadeRelativeUID("message(" +
					  					 message.getUUID().toString() +
					  					 ")"),
			  "transaction");
		_message = message;
		_field   = new HttpMessageFieldData(message);
		// Checked after super and the field data are built, so a null registry still throws, but
		// only after that work is done.
		if( registry == null )
		{
			throw new NullPointerException("parser registry");
		}
		_parser_registry = registry;
	}

	/**
	 * Returns value as field object.
	 * @return the message field data.
	 */
	@Override
	public HttpMessageFieldData getField()
	{
        return _field;
	}

    /**
     * Returns the current data source for this field; the encoding flag is ignored.
     *
     * @param ignore_required_encoding indicates if this value requires minimum encoding type.
     * @return current data source for this field
     */
    @Override
    public DataSource getCurrentSource(boolean ignore_required_encoding)
    {
        // The flag has no effect, since the no-argument form always returns null.
        return getCurrentSource();
    }

	/**
	 * Returns current data source for this field
	 * @return always {@code null}
	 */
    public DataSource getCurrentSource()
	{
		return null;
	}

	/**
	 * Obtains the recorded data source for this field.
	 *
	 * @return a concatenation of the recorded sources of the start line, headers and body.
	 */
	@Override
    public DataSource getRecordedSource()
	{
		// Assemble other data sources
		List<DataSource> sources = new ArrayList<DataSource>(3);
		// The order is start line, headers, body, so the concatenation follows the message layout.
		// A message without a body yields two sources, not three.
		sources.add(getStartLine().getRecordedSource());
		sources.add(getHeaderSet().getRecordedSource());
		BodyFacade body = getBody();
		if( body != null )
		{
			sources.add(body.getRecordedSource());
		}
		return new ConcatenatingDataSource<>(
				DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded),
                sources);
	}

	/**
	 * Returns current value for display purposes only.
	 * @return  current value for display purposes only
	 */
    @Override
    public String getDisplayValue()
    {
    	// Always throws UnsupportedOperationException.
    	throw new UnsupportedOperationException("not yet");
    }


    /**
	 * Not supported for messages.
	 * @param source  new DataSource for this field
	 * @param override_parent_encoding boolean indicating if parent encoding should override
	 *        internal encoding.
	 * @param replacementMode replacement policy when plugin already has datasource
	 */
	@Override
    public void setSource(
			DataSource source,
			boolean override_parent_encoding,
			DataSourceReplacementConflictHandler replacementMode)
	{
		// Always throws; a message's source cannot be replaced through this facade.
		throw new IllegalArgumentException("setting datasource on response not supported");
	}

	/**
	 * Returns facade for header set
	 * @return facade for header set
	 */
	public HeaderSetFacade getHeaderSet()
	{
		// A new facade is built on every call, so two calls never return the same instance.
		return new HeaderSetFacade(this, _field.getHeaders());
	}

	/**
	 * Returns facade for body
	 * @return facade for body, or {@code null} if none
	 */
	public BodyFacade getBody()
	{
		BinaryValueFieldData field = _field.getBody();
		BodyFacade body = null;
		if( field != null )
		{
			// The body facade also receives the message's headers, not only the body field data.
			body = new BodyFacade(this, TextFactory.getText("(POST_content)"), field, _message.getHeaders());
		}
		return body;
	}

	/**
	 * Returns facade for start line
	 * @return facade for start line
	 */
	public StartLineFacade getStartLine()
	{
		return new StartLineFacade(this, _field.getStartLine());
	}

	/**
     * Returns the child components of this facade: start line, headers and body.
     *
     * @return mapping of ids to child components
     */
    @Override
    public Map<String, FieldFacade> getComponents()
    {
    	// LinkedHashMap keeps the insertion order STARTLINE, HEADERS, BODY, plus anything a
    	// subclass adds.
    	LinkedHashMap<String, FieldFacade> children = new LinkedHashMap<String, FieldFacade>(6);
    	addComponents(children);
    	return children;
    }

    /**
     * Adds children to given contain.  This is in order to allow subclasses to also
     * allow for successfully carrying out getComponents().
     * @param children  LinkedHashMap to which to add children.
     */
    protected void addComponents(LinkedHashMap<String, FieldFacade> children)
    {
    	// Subclasses that override this should call super to keep these three entries. BODY may
    	// map to null when the message has no body.
    	children.put("STARTLINE", getStartLine());
        children.put("HEADERS", getHeaderSet());
        children.put("BODY", getBody());
    }

	/**
     * Returns the parser registry used for child components.
     *
     * @return parser registry for child components
     */
    @Override
    protected ParserRegistry getChildParserRegistry()
    {
    	return _parser_registry;
    }

    /**
     * Returns a String describing this facade.
     * @return  String describing this facade
     */
    @Override
    public String toString()
    {
    	return BaseFieldFacade.toString(this).toString();
    }

    /**
     * Returns fully defined value as String.
     * @return fully defined value as String
     */
    @Override
    public String getStringValue()
    {
    	return _message.toString();
    }

    /** Returns HttpMessage used to initialize the facade. */
    public HttpMessage getMessage()
    {
    	return _message;
    }
}
