package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A custom rule detector that matches text found in a response against the value of a field,
 * with the text taken as it is or with its HTML character references decoded. Text that equals
 * the value as it was sent (e.g. still URL encoded) matches too; it is then sent as found.
 */
public abstract class EncodableDetectorBase extends CustomDetectorBase
{
	protected EncodableDetectorBase(Properties props)
	{
		super(props);
	}

	protected EncodableDetectorBase(String name, AssignmentConfidence confidence)
	{
		super(name, confidence);
	}

	/**
	 * Returns the ways the captured text matches the value of the field, the plainest first;
	 * empty if it does not match.
	 */
	protected Collection<EncodingMatch> getMatchOptions(CharSequence captured, FieldFacade field,
														AssignmentSource assignmentsrc)
	{
		String value = field.getStringValue();
		if (captured == null || value == null)
			return Collections.emptyList();
		List<EncodingMatch> options = new ArrayList<EncodingMatch>(2);
		for (IVariableDecoder decoder : _decoders)
			if (value.equals(decoder.toDecodedForm(captured).toString()))
				options.add(new EncodingMatch(decoder, false));
		if (field instanceof BaseBinaryFieldFacade && ((BaseBinaryFieldFacade) field).getRequiredEncoding() != null)
		{
			BaseBinaryFieldFacade binary = (BaseBinaryFieldFacade) field;
			ByteBuffer raw = binary.getRawValue();
			byte[] bytes = new byte[raw.remaining()];
			raw.get(bytes);
			String sent = new String(bytes, binary.getField().getCharset());
			if (!sent.equals(value) && sent.equals(captured.toString()))
				options.add(new EncodingMatch(IVariableDecoder.NULL_DECODER, true));
		}
		return options;
	}

	/**
	 * The decoders tried on captured text, in order.
	 */
	protected final Collection<IVariableDecoder> _decoders = Collections.unmodifiableList(Arrays.asList(
			IVariableDecoder.NULL_DECODER, EntityDecoder.suggestDecoder(IVariableDecoder.NULL_DECODER)));
}
