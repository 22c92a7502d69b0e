/*
 * Wraps one AzureConfiguration and builds the Azure resource-manager client from its tenant,
 * client id, secret and subscription on the first getAzureOperations call, reusing it afterwards.
 * It hands out AzureEngineGroup instances for engine groups and advertises no launch recipes.
 */
package com.aldelix.trainer.controller.engines.azure;

import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.AzureResourceManagerOperations;
import com.dalvinia.cloud.abstraction.AzureServicePrincipalCredentials;

import java.util.Collection;
import java.util.Collections;

/**
 * Per-account view of Azure. Lazily creates and caches the
 * {@link AzureResourceManagerOperations} built from the account's service-principal
 * credentials.
 */
public class AzureConnection extends CloudAccountConnection<AzureCloudEngineConfiguration> {

    /**
     * Null until the first getAzureOperations call, then reused for the life of this connection.
     */
    private AzureResourceManagerOperations _operations = null;

    public AzureConnection(AzureConfiguration cloud_account) {
        super(cloud_account);
    }

    @Override
    public AzureConfiguration getAccount() {
        return (AzureConfiguration) super.getAccount();
    }

    /**
     * Synchronized so that concurrent first calls build only one client. Credentials are read
     * once, so later edits to the account need a new connection.
     */
    public synchronized AzureResourceManagerOperations getAzureOperations() {
        if (_operations == null) {
            AzureConfiguration c = getAccount();
            AzureServicePrincipalCredentials creds = new AzureServicePrincipalCredentials(
                    c.getTenantId(), c.getClientId(), c.getClientSecret(), c.getSubscriptionId());
            _operations = AwsServiceFactory.createAzureResourceManagerOperations(creds);
        }
        return _operations;
    }

    @Override
    public CloudEngineGroup<AzureCloudEngineConfiguration> createNewEngineGroup() {
        return new AzureEngineGroup(this);
    }

    /**
     * No launch recipes are advertised for Azure accounts.
     */
    @Override
    public Collection<? extends CloudMachineLaunchRecipe> getCloudLaunchRecipes() throws Exception {
        return Collections.emptyList();
    }
}
