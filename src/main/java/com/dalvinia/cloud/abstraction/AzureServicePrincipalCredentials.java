/*
 * Holds the tenant, client, secret and subscription of one Azure login as fields fixed at
 * construction, with nothing validated, so null or empty values pass through to whatever uses
 * them.
 */
package com.dalvinia.cloud.abstraction;

/**
 * The credentials of an Azure service principal and the subscription it works in.
 */
public final class AzureServicePrincipalCredentials
{
	public AzureServicePrincipalCredentials(String tenant_id, String client_id, String client_secret, String subscription_id)
	{
		_tenant_id = tenant_id;
		_client_id = client_id;
		_client_secret = client_secret;
		_subscription_id = subscription_id;
	}

	public String getTenantId()
	{
		return _tenant_id;
	}

	public String getClientId()
	{
		return _client_id;
	}

	/**
	 * The only way to read the secret, since toString leaves it out.
	 */
	public String getClientSecret()
	{
		return _client_secret;
	}

	public String getSubscriptionId()
	{
		return _subscription_id;
	}

	/**
	 * Never shows the secret.
	 */
	@Override
	public String toString()
	{
		// Shows the tenant, client and subscription IDs, e.g. a principal prints as its three IDs
		// in that order inside the brackets.
		return "AzureServicePrincipalCredentials[tenant=" + _tenant_id + ", client=" + _client_id
				+ ", subscription=" + _subscription_id + "]";
	}

	private final String _tenant_id;
	private final String _client_id;
	private final String _client_secret;
	private final String _subscription_id;
}
