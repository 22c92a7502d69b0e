package com.dalvinia.cloud.abstraction.exceptions;

/**
 * Reports that a cloud resource named in a request does not exist.
 */
public class ResourceNotFoundException extends RuntimeException
{
	private static final long serialVersionUID = 3151927316054437117L;

	/**
	 * @param message       The provider's message.
	 * @param resource_type The kind of resource, e.g. "SecurityGroup"; may be null.
	 * @param error_code    The provider's error code, e.g. "InvalidGroup.NotFound"; may be null.
	 */
	public ResourceNotFoundException(String message, String resource_type, String error_code)
	{
		this(message, resource_type, error_code, null);
	}

	public ResourceNotFoundException(String message, String resource_type, String error_code, Throwable cause)
	{
		super(message, cause);
		_resource_type = resource_type;
		_error_code = error_code;
	}

	public String getResourceType()
	{
		return _resource_type;
	}

	public String getErrorCode()
	{
		return _error_code;
	}

	private final String _resource_type;
	private final String _error_code;
}
