package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A sequence of transforms that turns a value found in one place into the value of a field, e.g.
 * the Base64 encoding of a cookie value. The empty chain keeps the value as it is.
 */
public class TransformChain
{
	public TransformChain(Transform... transforms)
	{
		_transforms = Collections.unmodifiableList(new ArrayList<Transform>(Arrays.asList(transforms)));
	}

	/**
	 * Applies the transforms, first to last, to the value.
	 *
	 * @throws TransformationException if a transform cannot be applied
	 */
	public ByteBuffer apply(ByteBuffer value) throws TransformationException
	{
		ByteBuffer result = value.duplicate();
		for (Transform transform : _transforms)
			result = transform.encode(result);
		return result;
	}

	/**
	 * Returns a source whose value is the value of the given source passed through the chain.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DataSource wrapDataSource(DataSourceInitializer init, DataSource source)
	{
		DataSource result = source;
		for (Transform transform : _transforms)
			result = new TransformedDataSource(init, transform, result);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof TransformChain && _transforms.equals(((TransformChain) obj)._transforms);
	}

	@Override
	public int hashCode()
	{
		return _transforms.hashCode();
	}

	@Override
	public String toString()
	{
		return _transforms.isEmpty() ? "as is" : _transforms.toString();
	}

	private final List<Transform> _transforms;
}
