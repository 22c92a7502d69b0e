package com.aldelix.trainer.controller.engines.azure;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineLauncher;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.EngineInstallerResolver;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.util.Debug;
import com.dalvinia.cloud.abstraction.AzureResourceManagerOperations;
import com.dalvinia.cloud.abstraction.AzureVmSizes;
import com.dalvinia.cloud.abstraction.IngressRule;
import com.dalvinia.privilege.AccountTierService;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Provisions a new load-engine fleet for one Azure launch request: a fresh resource
 * group plus {@code N} identical Linux VMs. Every VM receives the same {@code customData}
 * script, which references the engine installer URL.
 *
 * <p>The per-VM "public IP + NIC + VM" pipeline is parallelized over a bounded thread pool
 * sized by {@code wpi.azure.launch.concurrency} (default {@value #DEFAULT_CONCURRENCY}). The
 * shared operations (resource-group create, VNet + subnet, NSG, SSH key generation) run
 * sequentially up-front.
 */
class AzureCloudEngineLauncher extends CloudEngineLauncher {

    /**
     * Tag key stamped on the resource group and every VM, holding the same UUID that names the
     * group, so cloud resources can be traced back to one launch.
     */
    private static final String SESSION_TAG_KEY = "WPLoadGenSessionId";

    /** Default resource-group prefix; the session GUID is appended. */
    private static final String DEFAULT_RG_BASE = "wpi-loadgen";

    /**
     * The subnet must sit inside the VNet space; a /24 gives 256 addresses, of which Azure
     * reserves a few, which bounds how many NICs one launch can place.
     */
    private static final String VNET_ADDRESS_SPACE = "10.0.0.0/16";
    private static final String SUBNET_PREFIX = "10.0.0.0/24";

    /** Admin user on the engine VMs. */
    private static final String ADMIN_USER = "engine";

    /** Override knob for the parallel-launch pool size. */
    private static final String CONCURRENCY_PROPERTY = "wpi.azure.launch.concurrency";
    /**
     * Upper bound only: the pool is also capped at the engine count and floored at 1.
     */
    private static final int DEFAULT_CONCURRENCY = 8;
    private static final String DISTRIBUTION_HOST = SystemProperties.getInstance().getDistributionHost("peltanor-distribution.s3.amazonaws.com");

    /**
     * Per-VM creation timeout in minutes (default 10). Operators can override via
     * {@code -Dwpi.azure.vm.create.timeout.minutes=N}.
     */
    private static final long VM_CREATE_TIMEOUT_MINUTES =
            Long.getLong("wpi.azure.vm.create.timeout.minutes", 10);

    /** Connect/read timeout for the installer availability check. */
    private static final int INSTALLER_CHECK_TIMEOUT_MS = 8_000;

    /**
     * One record per Azure VM as it completes creation. The {@code ip} is empty if
     * {@link AzureResourceManagerOperations.PublicIpInfo#getIpAddress()} was unresolved
     * at the time the call returned.
     */
    private static final class LaunchedVm {
        final String name;
        final String ip;
        /**
         * Fields are final and set once; instances cross from worker threads to the caller through
         * a Future.
         */
        LaunchedVm(String name, String ip) { this.name = name; this.ip = ip; }
    }

    private final AzureConfiguration _account;
    private final CloudEngineConnectionMonitor _connection_monitor;

    /**
     * The recipe provider argument is not kept; the recipe is always looked up by its fixed name.
     */
    AzureCloudEngineLauncher(AzureConfiguration account, ICloudMachineLaunchRecipeProvider provider,
                             int num_engines, CloudEngineConnectionMonitor connection_monitor) {
        super(num_engines);
        _account = account;
        _connection_monitor = connection_monitor;
    }

    /**
     * Validates the account, then builds a fresh resource group with network and N VMs in one
     * pass. If no VM could be created, or anything fails along the way, the resource group is
     * deleted again.
     */
    @Override
    public List<CloudEngineConfiguration> launchEngines(boolean fail_fast) throws Exception {
        // License check runs before any network call, so an unlicensed caller touches neither the
        // distribution server nor Azure.
        if (!AccountTierService.canUseCloudEngines()) {
            throw new IllegalStateException("Cloud load engines require a PRO license.");
        }

        // Pre-flight: abort BEFORE provisioning a resource group if validation fails
        // (installer availability, subscription, region, providers, image, quota).
        validateCanLaunchEngines(fail_fast);
        // Counted only after validation passed, so rejected launches are not recorded as feature
        // use.
        UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_CLOUDENG);

        // Connection, recipe, region and image are resolved again here rather than reused from
        // validation; both paths must keep using the same recipe name.
        AzureConnection connection = (AzureConnection) _account.createConnection();
        AzureResourceManagerOperations ops = connection.getAzureOperations();
        AzureMachineLaunchRecipe recipe = AzureUserDataEngines.getAzureUserDataEngine("azure-http-engine-medium");
        String region = resolveRegion();
        String size = recipe.getVmSize();
        String image = imageReference(recipe);
        // When validation found a released installer, the cached URL makes this the same URL that
        // was just checked.
        String customDataBase64 = Base64.getEncoder().encodeToString(
                AzureUserDataEngines.getUserDataFor(recipe, resolveInstallerUrl()));

        List<IngressRule> ingress = Arrays.asList(
                new IngressRule("tcp", 22, 22, "*"),               // SSH
                new IngressRule("tcp", SystemProperties.DEFAULT_RMI_REGISTRY_PORT, SystemProperties.DEFAULT_RMI_ENGINE_PORT, "*")
        );

        // Generate a fresh keypair, use the public half as the engine VMs'
        // authorized key, and discard the private half: it is never stored.
        String sshPublicKey = generateEngineSshPublicKey();

        // "wpi-loadgen-" plus a 36-character UUID gives a 48-character group name; every child
        // resource name extends it, e.g. "...-vm-12".
        String sessionId = UUID.randomUUID().toString();
        String rg = DEFAULT_RG_BASE + "-" + sessionId;
        Map<String, String> mutableTags = new HashMap<>();
        mutableTags.put(SESSION_TAG_KEY, sessionId);
        mutableTags.put("WPLoadGenAccount", _account.getInternalId());
        // Read-only because the same map is handed to every concurrent VM task.
        Map<String, String> tags = Collections.unmodifiableMap(mutableTags);

        Debug.log.out("AzureCloudEngineLauncher - provisioning RG " + rg
                + " (" + _cloud_engine_count + " engines, " + size + ", " + region + ")");
        // Nothing is created before this call, so failures above leave no cloud resources behind.
        ops.createResourceGroup(rg, region, tags);

        // Sweep on ANY exception past this point: createResourceGroup succeeded so `rg`
        // is now a live cloud resource. Tracked via a flag set at the success return.
        boolean launchSucceeded = false;
        try {

            // Network fixture: one VNet+subnet, one NSG with engine ingress rules,
            // one public IP per VM.
            String subnetId = ops.createVirtualNetworkWithSubnet(rg, rg + "-vnet", VNET_ADDRESS_SPACE,
                    rg + "-subnet", SUBNET_PREFIX);
            String nsgId = ops.createNetworkSecurityGroup(rg, rg + "-nsg", ingress);

            // Parallel per-VM phase. Submit ALL tasks first, THEN iterate `.get()` to collect
            // results; calling `submit(t).get()` inside one loop would serialize the fleet.
            int concurrency = Math.max(1, Math.min(_cloud_engine_count,
                    Integer.getInteger(CONCURRENCY_PROPERTY, DEFAULT_CONCURRENCY)));
            // Examples: 20 engines with the default gives 8 threads; 3 engines gives 3; a property
            // of 0, a negative value, or zero engines gives 1.
            ExecutorService pool = Executors.newFixedThreadPool(concurrency);
            List<Future<LaunchedVm>> futures = new ArrayList<>();
            try {
                for (int i = 0; i < _cloud_engine_count; i++) {
                    final int index = i;
                    futures.add(pool.submit(new Callable<LaunchedVm>() {
                        @Override public LaunchedVm call() {
                            AzureResourceManagerOperations.PublicIpInfo pip =
                                    ops.createPublicIp(rg, rg + "-pip-" + index);
                            // A null here fails only this engine; its failure is reported during
                            // collection.
                            if (pip == null) {
                                throw new RuntimeException(
                                        "createPublicIp returned null for " + rg + "-pip-" + index);
                            }
                            String nicId = ops.createNic(rg, rg + "-nic-" + index,
                                    subnetId, pip.getId(), nsgId);
                            String vmName = rg + "-vm-" + index;
                            ops.createLinuxVm(rg, vmName, size, image, ADMIN_USER, sshPublicKey,
                                    customDataBase64, nicId, tags);
                            // An address not yet assigned when the call returned becomes "", never
                            // null.
                            String ip = pip.getIpAddress() != null ? pip.getIpAddress() : "";
                            return new LaunchedVm(vmName, ip);
                        }
                    }));
                }
            } finally {
                // pool.shutdown() accepts no more work; pending tasks still complete.
                pool.shutdown();
            }

            // Collect in submission order (futures.get(i) ↔ engine i). On per-VM failure we
            // record the cause and drop that engine from the result set.
            List<LaunchedVm> launched = new ArrayList<>();
            List<String> failures = new ArrayList<>();
            List<String> timed_out = new ArrayList<>();
            // Each wait starts when the previous get returns, so a later VM may have been running
            // longer than the limit before its own wait begins.
            for (int i = 0; i < futures.size(); i++) {
                try {
                    launched.add(futures.get(i).get(VM_CREATE_TIMEOUT_MINUTES, TimeUnit.MINUTES));
                } catch (ExecutionException ee) {
                    // A null cause falls back to the wrapper so the message is never taken from a
                    // null.
                    Throwable cause = ee.getCause() != null ? ee.getCause() : ee;
                    failures.add("engine " + i + ": " + cause.getMessage());
                    Debug.log.out("AzureCloudEngineLauncher - VM " + i + " creation failed", cause);
                } catch (TimeoutException te) {
                    // Cancelling locally does not stop creation in Azure, so a late VM could run
                    // outside any registration; it is deleted below once the pool has stopped.
                    futures.get(i).cancel(true);
                    timed_out.add(rg + "-vm-" + i);
                    failures.add("engine " + i + ": creation timed out after "
                            + VM_CREATE_TIMEOUT_MINUTES + " min");
                    Debug.log.out("AzureCloudEngineLauncher - VM " + i
                            + " creation timed out after " + VM_CREATE_TIMEOUT_MINUTES + " min");
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    // Stops every remaining task before the finally block sweeps the group.
                    pool.shutdownNow();
                    // Wrapped as a regular Exception; the finally below deletes the resource group.
                    throw new Exception(
                            "Azure engine launch interrupted; resource group " + rg
                            + " will be deleted", ie);
                }
            }
            // By now every future has finished or been cancelled; this releases the pool threads.
            pool.shutdownNow();
            pool.awaitTermination(1, TimeUnit.MINUTES);
            for (String vm : timed_out) {
                try {
                    ops.deleteVirtualMachineAsync(rg, vm);
                } catch (Exception e) {
                    Debug.log.out("AzureCloudEngineLauncher - deleting timed-out VM " + vm + " failed", e);
                }
            }

            // If every per-VM creation failed there's nothing to register.
            if (launched.isEmpty()) {
                // Also reached with zero engines requested; throwing here triggers the group
                // deletion below.
                throw new Exception(
                        "Azure engine launch failed; no VMs were created: " + failures);
            }

            // Register each engine that successfully came up; failed ones are not registered.
            List<CloudEngineConfiguration> result = new ArrayList<>();
            for (LaunchedVm v : launched) {
                AzureResourceManagerOperations.VmView view =
                        new AzureResourceManagerOperations.VmView(v.name, "Creating", "Starting", v.ip);
                AzureCloudEngineConfiguration engine =
                        new AzureCloudEngineConfiguration(new AzureEngineIdentifier(v.name, connection), rg, view);
                EngineConfigurationManager.INSTANCE.addConfiguration(engine);
                if (_connection_monitor != null) {
                    _connection_monitor.registerPendingCloudEngineConnection(engine);
                }
                result.add(engine);
            }
            if (!failures.isEmpty()) {
                Debug.log.out("AzureCloudEngineLauncher - launched "
                        + launched.size() + " of " + _cloud_engine_count
                        + " engines; failures: " + failures);
            } else {
                Debug.log.out("AzureCloudEngineLauncher - launched "
                        + launched.size() + " engine(s) in RG " + rg);
            }
            // Set only right before the return, so an exception during registration or logging
            // also deletes the group.
            launchSucceeded = true;
            return result;
        } finally {
            if (!launchSucceeded) {
                try {
                    // Deletion is asynchronous and its failure is only logged, so the exception
                    // that caused the sweep is the one that propagates.
                    ops.deleteResourceGroupAsync(rg);
                } catch (Exception sweep) {
                    Debug.log.out("AzureCloudEngineLauncher - sweep of failed-launch RG "
                            + rg + " failed", sweep);
                }
            }
        }
    }

    /**
     * Read-only pre-launch checks: installer availability, subscription access, region,
     * resource providers, marketplace image and vCPU quota.
     *
     * <p>Throws with all problems joined if any check fails; otherwise returns a single
     * summary line.
     */
    @Override
    public List<String> validateCanLaunchEngines(boolean fail_fast) throws Exception {
        // Installer pre-flight: every engine downloads it on first boot.
        checkInstallerAvailable();

        // The installer check above throws on its own before any Azure call; the checks below all
        // run and are reported together.
        AzureConnection connection = (AzureConnection) _account.createConnection();
        AzureResourceManagerOperations ops = connection.getAzureOperations();
        AzureMachineLaunchRecipe recipe = AzureUserDataEngines.getAzureUserDataEngine("azure-http-engine-medium");
        String region = resolveRegion();
        String size = recipe.getVmSize();
        String image = imageReference(recipe);

        List<String> problems = new ArrayList<>();

        // Read-only checks (no provisioning).
        if (!ops.subscriptionAccessible()) {
            problems.add("Azure subscription is not accessible with the configured service principal.");
        }
        if (!ops.regionEnabled(region)) {
            problems.add("Azure region '" + region + "' is not enabled for this subscription.");
        }
        if (!ops.resourceProviderRegistered("Microsoft.Compute")) {
            problems.add("Resource provider Microsoft.Compute is not registered for this subscription.");
        }
        if (!ops.resourceProviderRegistered("Microsoft.Network")) {
            problems.add("Resource provider Microsoft.Network is not registered for this subscription.");
        }
        if (!ops.imageResolves(image, region)) {
            problems.add("Marketplace image '" + image + "' does not resolve in region '" + region + "'.");
        }
        // vCPU quota: need N × vCPUs of the VM size's family in this region.
        AzureVmSizes.VmSize vmSize = AzureVmSizes.lookup(size);
        if (vmSize == null) {
            problems.add("Unknown Azure VM size '" + size + "'.");
        } else {
            // Example: 5 engines of a 2-vCPU size need 10 free vCPUs in that size's quota family
            // and region.
            int required = _cloud_engine_count * vmSize.getVcpus();
            int available = ops.vcpuQuotaAvailable(vmSize.getQuotaFamily(), region);
            if (available < required) {
                problems.add("Insufficient vCPU quota for family '" + vmSize.getQuotaFamily()
                        + "' in '" + region + "': need " + required + ", have " + available + ".");
            }
        }

        // Problems are joined with "; " into one message; no partial result is returned.
        if (!problems.isEmpty()) {
            throw new Exception(String.join("; ", problems));
        }
        return Collections.singletonList(
                "Validated: " + _cloud_engine_count + " x " + size + " in " + region);
    }

    private String resolveRegion() {
        AzureRegion azRegion = _account.getRegion();
        // A missing region falls back to East US.
        if (azRegion == null) azRegion = AzureRegion.EAST_US;
        return azRegion.getId();
    }

    /**
     * Produces the "publisher:offer:sku:version" image reference, the same string passed to
     * imageResolves and createLinuxVm.
     */
    private static String imageReference(AzureMachineLaunchRecipe recipe) {
        return recipe.getImagePublisher() + ":" + recipe.getImageOffer()
                + ":" + recipe.getImageSku() + ":" + recipe.getImageVersion();
    }

    /** Prefix under which released engine installers are listed in the distribution bucket. */
    private static final String VERSIONS_PREFIX = "release/";

    /** Cached resolved installer URL; null until first successful resolution. */
    private static volatile URL CACHED_INSTALLER_URL = null;

    /**
     * URL of the engine installer .tar.gz: the highest released installer found under
     * {@code release/}, or the version-matched URL if none is found.
     */
    private static URL resolveInstallerUrl() throws MalformedURLException {
        // Read the volatile once, so the null check and the return see the same value.
        URL cached = CACHED_INSTALLER_URL;
        if (cached != null) return cached;

        URL highest = EngineInstallerResolver.highestReleasedInstallerUrl(
                DISTRIBUTION_HOST, VERSIONS_PREFIX, SystemProperties.getInstance().getSoftwareVersion());
        // Only a found release is cached; concurrent first calls may both resolve, and the last
        // write wins.
        if (highest != null) {
            CACHED_INSTALLER_URL = highest;
            return highest;
        }

        // Fallback: the version-matched URL.
        URL fallback = new URL("https", DISTRIBUTION_HOST, "/release/wploadengine-x64_"
                + SystemProperties.getInstance().getSoftwareVersion() + ".tar.gz");
        // The fallback is not cached, so each later call searches for a released installer again.
        return fallback;
    }

    /**
     * Confirms the resolved engine installer is downloadable before provisioning any Azure
     * resources. Every engine VM fetches this URL on first boot; if it is missing the engine
     * cannot install. Throws {@link Exception} if the server can't be reached or answers with
     * any non-2xx status (including 404), with a message naming the version.
     */
    private static void checkInstallerAvailable() throws Exception {
        String version = SystemProperties.getInstance().getSoftwareVersion().toString();
        URL installer = resolveInstallerUrl();
        HttpURLConnection conn = null;
        int status;
        try {
            conn = (HttpURLConnection) installer.openConnection();
            // HEAD checks existence without downloading the archive; redirects are followed so the
            // final status is judged.
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(INSTALLER_CHECK_TIMEOUT_MS);
            conn.setReadTimeout(INSTALLER_CHECK_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            status = conn.getResponseCode();
        } catch (IOException io) {
            // Can't reach the distribution server, so the installer can't be confirmed.
            // Refuse to launch.
            Debug.log.out("AzureCloudEngineLauncher - could not reach " + installer
                    + " to verify the engine installer", io);
            throw new Exception("Could not reach the distribution server to verify load engine " + version
                    + " \u2014 no cloud engines were launched.", io);
        } finally {
            // Runs on both paths, including after a successful read of the status code.
            if (conn != null) conn.disconnect();
        }
        // 404 gets its own message because it means the installer for this version is absent, not
        // that the server failed.
        if (status == HttpURLConnection.HTTP_NOT_FOUND) { // 404: the published installer doesn't exist
            Debug.log.out("AzureCloudEngineLauncher - engine installer not found (HTTP 404): " + installer);
            throw new Exception("Load engine " + version
                    + " is not available to download \u2014 no cloud engines were launched.");
        }
        if (status < 200 || status >= 300) {
            Debug.log.out("AzureCloudEngineLauncher - engine installer check returned HTTP " + status + ": " + installer);
            throw new Exception("Could not verify that load engine " + version
                    + " is available to download (HTTP " + status + ") \u2014 no cloud engines were launched.");
        }
    }

    // =====================================================================
    // SSH keypair generation for the engine VMs.
    // ONE RSA keypair is generated per launchEngines() call; the public half
    // is installed on every VM via createLinuxVm and the private half is
    // discarded.
    // =====================================================================

    /**
     * Generates a fresh RSA keypair, formats the public half as an OpenSSH
     * {@code authorized_keys} entry, and throws away the private half on
     * method return, so no private key is ever stored.
     */
    private static String generateEngineSshPublicKey() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            // 2048-bit modulus; the private key goes out of scope when this method returns.
            gen.initialize(2048);
            KeyPair kp = gen.generateKeyPair();
            RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
            // OpenSSH "ssh-rsa" public-key wire format (RFC 4253 §6.6):
            //   string  "ssh-rsa"
            //   mpint   e   (public exponent)
            //   mpint   n   (modulus)
            // Each field is a length-prefixed byte string; BigInteger#toByteArray emits the
            // minimal two's-complement encoding that mpint expects.
            byte[] blob = encodeOpenSshRsa(pub.getPublicExponent(), pub.getModulus());
            String encoded = Base64.getEncoder().encodeToString(blob);
            // The trailing "engine@wpi-loadgen" is only the key's comment field.
            return "ssh-rsa " + encoded + " " + ADMIN_USER + "@" + "wpi-loadgen";
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Failed to generate engine SSH keypair", e);
        }
    }

    private static byte[] encodeOpenSshRsa(BigInteger e, BigInteger n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Field order is fixed: type name, then exponent, then modulus.
        writeLengthPrefixed(out, "ssh-rsa".getBytes(StandardCharsets.US_ASCII));
        // BigInteger#toByteArray adds a leading zero byte when the top bit is set, so a 2048-bit
        // modulus encodes as 257 bytes.
        writeLengthPrefixed(out, e.toByteArray());
        writeLengthPrefixed(out, n.toByteArray());
        return out.toByteArray();
    }

    private static void writeLengthPrefixed(ByteArrayOutputStream out, byte[] data) {
        // Length as a 4-byte big-endian unsigned integer: "ssh-rsa" (7 bytes) becomes 00 00 00 07.
        out.write((data.length >>> 24) & 0xff);
        out.write((data.length >>> 16) & 0xff);
        out.write((data.length >>> 8) & 0xff);
        out.write(data.length & 0xff);
        out.write(data, 0, data.length);
    }
}
