package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * A reversible conversion of a value, such as an encoding.
 */
public interface Transform extends Serializable
{
	/**
	 * Applies the conversion to the remaining bytes of source and returns the result (positioned
	 * at its start). The source buffer's position is not changed.
	 */
	ByteBuffer encode(ByteBuffer source) throws TransformationException;

	/**
	 * Undoes the conversion on the remaining bytes of source.
	 */
	ByteBuffer decode(ByteBuffer source) throws TransformationException;
}
