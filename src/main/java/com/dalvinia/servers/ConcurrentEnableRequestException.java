package com.dalvinia.servers;

/**
 * A server monitor configuration was removed from its manager while it was being enabled.
 */
public class ConcurrentEnableRequestException extends IllegalStateException
{
	private static final long serialVersionUID = -6950546394963232318L;

	public ConcurrentEnableRequestException(String message)
	{
		super(message);
	}
}
