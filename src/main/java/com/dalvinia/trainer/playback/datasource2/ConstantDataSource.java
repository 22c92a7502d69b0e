package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A source whose value does not depend on the playback state.
 */
public abstract class ConstantDataSource<T> extends BaseDataSource<T>
{
	protected ConstantDataSource(DataSourceInitializer init)
	{
		super(init);
	}

	/**
	 * Returns the value; the caller must not change the buffer's content.
	 */
	public abstract ByteBuffer getConstantValue();

	@Override
	public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into)
	{
		into.add(getConstantValue());
	}

	private static final long serialVersionUID = 1L;
}
