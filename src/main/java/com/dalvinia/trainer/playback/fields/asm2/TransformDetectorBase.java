package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.UrlEncoding;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * A custom rule detector that matches values found elsewhere against the value of a field either
 * as they are or through a transform (Base64, Base64 for URLs, URL encoding).
 */
public abstract class TransformDetectorBase extends CustomDetectorBase
{
	protected TransformDetectorBase(Properties props)
	{
		super(props);
	}

	/**
	 * Returns the chains that turn the value into the (decoded) value of the field; the chain
	 * that keeps the value as it is comes first. Empty if none does.
	 */
	protected Collection<TransformChain> getMatchOptions(byte[] value, BaseBinaryFieldFacade field)
	{
		List<TransformChain> options = new ArrayList<TransformChain>(1);
		if (value == null)
			return options;
		ByteBuffer target = field.getField().getValue();
		for (TransformChain chain : CHAINS)
		{
			try
			{
				if (chain.apply(ByteBuffer.wrap(value)).equals(target))
					options.add(chain);
			}
			catch (TransformationException e)
			{
				// the value cannot be transformed this way
			}
		}
		return options;
	}

	private static final TransformChain[] CHAINS = {
		new TransformChain(),
		new TransformChain(ConversionOfBaseEncoder.BASE64),
		new TransformChain(ConversionOfBaseEncoder.BASE64_URL),
		new TransformChain(UrlEncoding.FORM)
	};
}
