package com.aldelix.trainer.model;

import java.io.Serializable;

/**
 * The user ramp of older load profiles; replaced by test plans.
 */
@Deprecated
public abstract class VUProfile implements Serializable, Cloneable
{
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	private static final long serialVersionUID = 1L;
}
