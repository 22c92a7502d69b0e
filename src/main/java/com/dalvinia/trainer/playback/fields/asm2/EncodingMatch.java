package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;

/**
 * How text found in a response matches the value of a field: the decoder that turns the text
 * into the variable's value, and whether that value is already in the encoded form the field's
 * parent requires (so the parent's encoding must not be applied again).
 */
public class EncodingMatch
{
	public EncodingMatch(IVariableDecoder decoder, boolean override_parent_encoding)
	{
		_decoder = decoder == null ? IVariableDecoder.NULL_DECODER : decoder;
		_override_parent_encoding = override_parent_encoding;
	}

	public IVariableDecoder getDecoder()
	{
		return _decoder;
	}

	public boolean isOverridingParentEncoding()
	{
		return _override_parent_encoding;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof EncodingMatch))
			return false;
		EncodingMatch other = (EncodingMatch) obj;
		return _decoder.equals(other._decoder) && _override_parent_encoding == other._override_parent_encoding;
	}

	@Override
	public int hashCode()
	{
		return _decoder.hashCode() ^ (_override_parent_encoding ? 1 : 0);
	}

	@Override
	public String toString()
	{
		return "decoded " + _decoder + (_override_parent_encoding ? ", sent as found" : "");
	}

	private final IVariableDecoder _decoder;
	private final boolean _override_parent_encoding;
}
