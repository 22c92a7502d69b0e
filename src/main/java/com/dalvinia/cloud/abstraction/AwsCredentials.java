package com.dalvinia.cloud.abstraction;

/**
 * An AWS access key pair, with an optional session token.
 */
public final class AwsCredentials
{
	public AwsCredentials(String access_key, String secret_key)
	{
		this(access_key, secret_key, null);
	}

	public AwsCredentials(String access_key, String secret_key, String session_token)
	{
		_access_key = access_key;
		_secret_key = secret_key;
		_session_token = session_token;
	}

	public String getAccessKey()
	{
		return _access_key;
	}

	public String getSecretKey()
	{
		return _secret_key;
	}

	/**
	 * @return The session token, or null for permanent credentials.
	 */
	public String getSessionToken()
	{
		return _session_token;
	}

	/**
	 * Never shows the secret or the token.
	 */
	@Override
	public String toString()
	{
		return "AwsCredentials[" + _access_key + "]";
	}

	private final String _access_key;
	private final String _secret_key;
	private final String _session_token;
}
