package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.trainer.playback.fields.parsers.UrlEncoding;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A field whose value is a run of bytes of its message. The value shown by {@link #getField()} is
 * the decoded value (e.g. a form field without its URL encoding); the recorded bytes as sent are
 * {@link #getRawValue()}. A field whose parent requires its values encoded has that encoding
 * applied to the sources configured for it, unless the source overrides it.
 * <p>
 * The children of the field are found by the first parser of the registry that applies to it.
 */
public abstract class BaseBinaryFieldFacade extends BaseFieldFacade
{
	/**
	 * @param data the decoded value
	 * @param raw the recorded bytes of the field, or null if they equal the decoded value
	 * @param binding where the field sits in its request's sources, or null if it cannot be
	 *        configured
	 * @param required_encoding the encoding the parent requires of the value, or null
	 * @param parser the parser that split the field out of its parent, or null
	 */
	BaseBinaryFieldFacade(FieldFacade parent, FieldFacadeRelativeUID uid, String display_name,
						  BinaryValueFieldData data, byte[] raw, FieldSourceBinding binding,
						  Transform required_encoding, Parser parser)
	{
		super(parent, uid, display_name);
		if (data == null)
			throw new NullPointerException("data");
		_data = data;
		_raw = raw == null ? data.getBytes() : raw;
		_binding = binding;
		_required_encoding = required_encoding;
		_parser = parser;
	}

	@Override
	public BinaryValueFieldData getField()
	{
		return _data;
	}

	/**
	 * Returns the recorded bytes of the field as they were sent.
	 */
	public ByteBuffer getRawValue()
	{
		return ByteBuffer.wrap(_raw).asReadOnlyBuffer();
	}

	/**
	 * Returns the encoding that the parent requires of the value, or null.
	 */
	public Transform getRequiredEncoding()
	{
		return _required_encoding;
	}

	/**
	 * Returns the parser that split this field out of its parent, or null.
	 */
	public Parser getOriginatingParser()
	{
		return _parser;
	}

	/**
	 * Returns the MIME type that describes the syntax of the value (e.g.
	 * "application/x-www-form-urlencoded"), or null if the value has no known syntax.
	 */
	public String getContentType()
	{
		return null;
	}

	@Override
	public String getStringValue()
	{
		return _data.toString();
	}

	@Override
	public DataSource getRecordedSource()
	{
		return FieldSourceBinding.createRecordedSource(_raw);
	}

	@Override
	public DataSource getCurrentSource(boolean ignore_required_encoding)
	{
		if (_binding == null)
			return null;
		DataSource source = _binding.getCurrentSource(_raw);
		if (ignore_required_encoding && _required_encoding != null && source instanceof TransformedDataSource
				&& _required_encoding.equals(((TransformedDataSource) source).getTransform()))
			return ((TransformedDataSource) source).getTransformedSource();
		return source;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void setSource(DataSource source, boolean override_parent_encoding,
						  DataSourceReplacementConflictHandler replacementMode)
	{
		if (_binding == null)
			throw new IllegalArgumentException("the field " + this + " is not part of a configurable request");
		DataSource target = source;
		if (!override_parent_encoding && _required_encoding != null && source != null)
		{
			DataSourceAuthor author = DataSourceAnalyzer.getAuthor(source);
			DataSourceInitializer init = DataSourceInitializer.createDerivedContext(
					author == null ? AutomatedDataSourceAuthor.Automatic : author, source);
			target = new TransformedDataSource(init, _required_encoding, source);
		}
		_binding.setSource(target, replacementMode);
	}

	/**
	 * Returns the fields the value is split into by the first applicable parser.
	 */
	@Override
	public synchronized List<? extends FieldFacade> getChildren()
	{
		if (_children == null)
		{
			ParserRegistry registry = getChildParserRegistry();
			Parser parser = registry == null ? null : registry.findParser(this);
			List<? extends FieldFacade> children = parser == null ? null : parser.parse(this);
			_children = children == null ? Collections.<FieldFacade>emptyList() : children;
		}
		return _children;
	}

	/**
	 * Returns the offset in the recorded bytes that the byte at the given offset of the decoded
	 * value was decoded from (the length of the recorded bytes for the end of the value).
	 */
	public synchronized int getRawOffset(int decoded_offset)
	{
		if (!(_required_encoding instanceof UrlEncoding))
			return decoded_offset;
		if (_raw_positions == null)
			_raw_positions = ((UrlEncoding) _required_encoding).decodeMapped(_raw, new java.io.ByteArrayOutputStream());
		return _raw_positions[decoded_offset];
	}

	/**
	 * Returns the bytes the field was recorded with.
	 */
	byte[] peekRawBytes()
	{
		return _raw;
	}

	FieldSourceBinding getBinding()
	{
		return _binding;
	}

	/**
	 * Returns the binding of a region of the recorded bytes of this field, or null if this field
	 * has none.
	 */
	FieldSourceBinding bindRegion(int offset, int length)
	{
		return _binding == null ? null : _binding.region(offset, length);
	}

	/**
	 * Creates a name/value child split out of this field by a parser. Offsets are positions in
	 * the recorded bytes of this field.
	 *
	 * @param index the position of the pair among the fields the parser found
	 * @param name the decoded name
	 * @param value the decoded value, or null if the pair has no value
	 * @param encoding the encoding required of the name and value, or null
	 */
	public NameValueBinaryFieldFacade createNameValueChild(Parser parser, int index, int offset, int length,
			byte[] name, int name_offset, int name_length, byte[] value, int value_offset, int value_length,
			Transform encoding)
	{
		byte[] raw = Arrays.copyOfRange(_raw, offset, offset + length);
		return new NameValueBinaryFieldFacade(this, new FieldFacadeRelativeUID("pair(" + index + ")"),
				new String(name, _data.getCharset()), new BinaryValueFieldData(raw, _data.getCharset()), raw,
				bindRegion(offset, length), parser,
				name, name_offset - offset, name_length, value, value_offset - offset, value_length, encoding);
	}

	/**
	 * Creates a value child (without a name) split out of this field by a parser.
	 *
	 * @param value the decoded value, or null to decode the recorded bytes with the encoding
	 * @param encoding the encoding required of the value, or null
	 */
	public ValueFieldFacade createValueChild(Parser parser, int index, String display_name, int offset, int length,
											 byte[] value, Transform encoding)
	{
		byte[] raw = Arrays.copyOfRange(_raw, offset, offset + length);
		if (value == null)
			value = encoding instanceof UrlEncoding ? ((UrlEncoding) encoding).decode(raw) : raw;
		return new ValueFieldFacade(this, new FieldFacadeRelativeUID("value(" + index + ")"), display_name,
				new BinaryValueFieldData(value, _data.getCharset()), raw,
				bindRegion(offset, length), encoding, parser, FieldType.Value);
	}

	private final BinaryValueFieldData _data;
	private final byte[] _raw;
	private final FieldSourceBinding _binding;
	private final Transform _required_encoding;
	private final Parser _parser;
	private List<? extends FieldFacade> _children;
	private int[] _raw_positions;
}
