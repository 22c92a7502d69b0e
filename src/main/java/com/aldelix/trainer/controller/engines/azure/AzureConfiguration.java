/*
 * Stores an Azure service-principal account as named string properties through the base class's
 * getString/setString, with the client secret encrypted on write and decrypted on read. It also
 * turns itself into the per-account AzureConnection and the AzureCloudEngineLauncher. Getters fall
 * back to an empty string or the East US region when a key is absent. Reading a secret that was
 * persisted in plaintext re-encrypts it, so a getter can change the stored properties.
 */
package com.aldelix.trainer.controller.engines.azure;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccountConnection;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.util.CredentialEncryptor;
import com.aldelix.util.Debug;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

/**
 * Persisted configuration for an Azure service-principal account on the trainer. Holds the
 * IDs needed to authenticate plus the region to launch into. The {@code clientSecret} is
 * stored encrypted via {@link CredentialEncryptor}.
 */
public class AzureConfiguration extends CloudAccountConfiguration {

    public static final String KEY_TENANT_ID = "tenant_id";
    public static final String KEY_CLIENT_ID = "client_id";
    public static final String KEY_CLIENT_SECRET = "client_secret";
    public static final String KEY_SUBSCRIPTION_ID = "subscription_id";
    public static final String KEY_REGION = "region";

    /**
     * Returned by getAccountTypeIdentifier to tag this account type.
     */
    public static final String ID = "Azure-";

    public AzureConfiguration() {
        setName("Azure Account");
    }

    /**
     * Name and every other property come from the file, so the default "Azure Account" name is
     * never set on this path.
     */
    public AzureConfiguration(File file) throws IOException {
        load(file);
    }

    public AzureConfiguration(String tenant_id, String client_id, String client_secret,
                              String subscription_id, AzureRegion region) {
        // Chaining to the no-arg constructor sets the default name before the credential setters
        // run.
        this();
        setTenantId(tenant_id);
        setClientId(client_id);
        setClientSecret(client_secret);
        setSubscriptionId(subscription_id);
        setRegion(region);
    }

    public String getTenantId() {
        // Absent keys read as "", which hasRequiredCredentials treats as missing.
        return getString(KEY_TENANT_ID, "");
    }

    public void setTenantId(String tenant_id) {
        setString(KEY_TENANT_ID, tenant_id);
    }

    public String getClientId() {
        return getString(KEY_CLIENT_ID, "");
    }

    public void setClientId(String client_id) {
        setString(KEY_CLIENT_ID, client_id);
    }

    public String getSubscriptionId() {
        return getString(KEY_SUBSCRIPTION_ID, "");
    }

    public void setSubscriptionId(String subscription_id) {
        setString(KEY_SUBSCRIPTION_ID, subscription_id);
    }

    public AzureRegion getRegion() {
        // With no stored region, East US's id is passed to fromId, so an unset account resolves to
        // East US.
        return AzureRegion.fromId(getString(KEY_REGION, AzureRegion.EAST_US.getId()));
    }

    public void setRegion(AzureRegion region) {
        // Only the region id is persisted, so a null region has nothing to store and is rejected.
        if (region == null) {
            throw new IllegalArgumentException("region cannot be null");
        }
        setString(KEY_REGION, region.getId());
    }

    public void setClientSecret(String client_secret) {
        // A null or empty secret is stored as "" unencrypted, so getClientSecret returns ""
        // without trying to decrypt.
        if (client_secret == null || client_secret.isEmpty()) {
            setString(KEY_CLIENT_SECRET, "");
            return;
        }
        try {
            // Encrypted under the label "azure-client-secret"; the getter reads the secret back
            // from index 1 of the decrypted array.
            setString(KEY_CLIENT_SECRET,
                    CredentialEncryptor.encryptCredentials("azure-client-secret", client_secret));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Failed to encrypt Azure client secret", e);
        }
    }

    public String getClientSecret() {
        String stored = getString(KEY_CLIENT_SECRET, "");
        if (stored.isEmpty()) {
            return "";
        }
        if (CredentialEncryptor.isEncrypted(stored)) {
            try {
                // Index 1 of the decrypted result holds the secret itself. A decryption failure is
                // rethrown unchecked, so callers see a RuntimeException.
                return CredentialEncryptor.decryptCredentials(stored)[1];
            } catch (GeneralSecurityException e) {
                throw new RuntimeException("Failed to decrypt Azure client secret", e);
            }
        }

        // Plaintext was persisted; re-encrypt it in place.
        Debug.log.out("WARNING: Azure clientSecret was stored in plaintext; re-encrypting it in place");
        // Routing the plaintext back through the setter stores it encrypted, so the next read
        // takes the decrypt branch.
        setClientSecret(stored);
        return stored;
    }

    /**
     * @return {@code true} iff the four credentials needed to authenticate plus the
     *         account nickname are all present.
     */
    public boolean hasRequiredCredentials() {
        // getClientSecret can throw on decryption failure or re-encrypt a plaintext secret, so
        // this check may fail or rewrite the stored secret.
        return hasRequiredCredentials(getName(), getTenantId(), getClientId(), getClientSecret(), getSubscriptionId());
    }

    /**
     * Static variant for callers that have raw config strings before they've constructed an
     * {@code AzureConfiguration}.
     */
    public static boolean hasRequiredCredentials(String name, String tenant_id, String client_id,
                                                 String client_secret, String subscription_id) {
        // Whitespace-only values count as missing: a tenant id of "  " trims to empty and the
        // whole check returns false.
        return isNotBlank(name)
                && isNotBlank(tenant_id)
                && isNotBlank(client_id)
                && isNotBlank(client_secret)
                && isNotBlank(subscription_id);
    }

    private static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    @Override
    public String getAccountTypeIdentifier() {
        return ID;
    }

    @Override
    public CloudAccountConfiguration clone() {
        AzureConfiguration clone = new AzureConfiguration();
        // The secret is copied in its stored form, so the clone decrypts it the same way as the
        // source.
        clone.importProperties(this);
        // A new internal id keeps the clone apart from its source, for example in the
        // WPLoadGenAccount launch tag.
        clone.regenerateInternalId();
        return clone;
    }

    @Override
    public void differentiate(List<CloudAccountConfiguration> ignored) {
        // Nothing to differentiate for Azure accounts.
    }

    @Override
    public CloudAccountConnection<?> createConnection() {
        // Each call makes a new connection with its own lazily built Azure client.
        return new AzureConnection(this);
    }

    @Override
    public CloudDatacenter getDatacenter() {
        // The configured region also serves as the datacenter.
        return getRegion();
    }

    @Override
    public CloudEngineLauncher createCloudEngineLauncher(ICloudMachineLaunchRecipeProvider recipe_provider,
                                                         int num_engines,
                                                         CloudEngineConnectionMonitor connection_monitor) {
        return new AzureCloudEngineLauncher(this, recipe_provider, num_engines, connection_monitor);
    }

    @Override
    public String getDisplayName() {
        // Yields for example "Azure Account [<region display name> / <subscription id>]", with the
        // secret left out.
        return getName() + " [" + getRegion().getDisplayName() + " / " + getSubscriptionId() + "]";
    }

    /**
     * Diagnostic dump that <em>never</em> includes {@code clientSecret}.
     */
    @Override
    public String toString() {
        return "AzureConfiguration[name=" + getName()
                + ", tenantId=" + getTenantId()
                + ", clientId=" + getClientId()
                + ", subscriptionId=" + getSubscriptionId()
                + ", region=" + getRegion().getId()
                + ", clientSecret=***]";
    }
}
