/*
 * Builds adapter objects for several cloud services by loading each adapter class by name at
 * runtime and calling its public constructor through reflection, so callers depend only on the
 * operations interfaces. Class loading tries an Eclipse/OSGi bundle first, reached through
 * reflection, and falls back to the standard class loader. Region-only factory methods and both
 * SES methods share one concurrent cache, so repeated calls with the same key return the same
 * adapter until clearCache, reloadConfig or setSdkVersion empties it. The credential-taking EC2,
 * S3, CloudWatch, Bedrock and Azure methods build a new adapter on every call. A properties
 * resource is read lazily, once, into static state touched only under the class lock, and supplies
 * the SDK version.
 */
package com.dalvinia.cloud;

import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.cloud.abstraction.AzureResourceManagerOperations;
import com.dalvinia.cloud.abstraction.AzureServicePrincipalCredentials;
import com.dalvinia.cloud.abstraction.BedrockOperations;
import com.dalvinia.cloud.abstraction.CloudWatchOperations;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.cloud.abstraction.S3Operations;
import com.dalvinia.cloud.abstraction.SesOperations;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory for creating AWS service operations.
 */
public class AwsServiceFactory {

   private static final Logger LOGGER =
         Logger.getLogger(AwsServiceFactory.class.getName());
   /**
    * The leading slash makes getResourceAsStream resolve from the classpath root rather than from
    * this class's package directory.
    */
   private static final String CONFIG_FILE = "/aws-config.properties";
   private static final String SDK_VERSION_KEY = "aws.sdk.version";
   /**
    * Used by getSdkVersion when the resource is missing, failed to load, or lacks the version key.
    */
   private static final String DEFAULT_SDK_VERSION = "v2";

   // Cache for adapters (keyed by service and region)
   private static final ConcurrentHashMap<String, Object> adapterCache =
         new ConcurrentHashMap<>();

   // Configuration loaded from properties file
   private static Properties config;
   /**
    * Set even when loading fails, so a missing or unreadable resource is not retried until
    * reloadConfig resets it; read and written only inside synchronized static methods.
    */
   private static boolean configLoaded = false;

   /**
    * SDK version enumeration.
    */
   public enum SdkVersion {
      /**
       * The only constant, so fromString maps every input, including null or unknown strings, to
       * V2.
       */
      V2("v2");

      /**
       * The string that setSdkVersion writes into the configuration under the version key.
       */
      private final String value;

      SdkVersion(String value) {
         this.value = value;
      }

      public static SdkVersion fromString(String value) {
         // Only V2 is available
         return V2;
      }
   }

   /**
    * Load configuration from properties file.
    */
   private static synchronized void loadConfig() {
      // Makes every call after the first a no-op, so getSdkVersion and setSdkVersion can call this
      // freely.
      if (configLoaded) {
         return;
      }

      // A fresh, empty Properties is assigned before reading, so config is never null after this
      // method and getProperty falls back to its default for keys the load never set.
      config = new Properties();
      // Try-with-resources skips close when the resource is absent and the stream is null, and
      // closes it on both the success and IOException paths.
      try (InputStream is = AwsServiceFactory.class
            .getResourceAsStream(CONFIG_FILE)) {
         if (is != null) {
            config.load(is);
            LOGGER.info("Loaded AWS configuration from " + CONFIG_FILE);
         } else {
            LOGGER.warning(
                  "AWS configuration file not found: " + CONFIG_FILE
                        + ", using defaults");
         }
      } catch (IOException e) {
         // Keys read before the error stay in config, and missing keys fall back to defaults when
         // read.
         LOGGER.log(Level.WARNING, "Failed to load AWS configuration", e);
      }
      configLoaded = true;
   }

   /**
    * Get the configured SDK version.
    */
   public static synchronized SdkVersion getSdkVersion() {
      // Guarantees config is non-null before getProperty is called.
      loadConfig();
      String versionStr =
            config.getProperty(SDK_VERSION_KEY, DEFAULT_SDK_VERSION);
      // Any stored value, for example "v2" or an unrecognised string, yields V2.
      return SdkVersion.fromString(versionStr);
   }

   /**
    * Load adapter class using Eclipse bundle classloading (reflective to work
    * without API).
    */
   private static Class<?> loadAdapterClass(String bundleSymbolicName,
         String className) throws ClassNotFoundException {
      // Tries Platform.getBundle and then the bundle's loadClass, both through reflection; a
      // missing Platform class, a null bundle or any reflective failure, including a wrapped
      // ClassNotFoundException from loadClass, falls through to Class.forName, whose
      // ClassNotFoundException reaches the caller.
      try {
         // Use reflection to avoid compile-time dependency to Eclipse Platform
         Class<?> platformClass =
               Class.forName("org.eclipse.core.runtime.Platform");
         Method getBundleMethod =
               platformClass.getMethod("getBundle", String.class);
         // Static method, so the invoke target is null.
         Object bundle = getBundleMethod.invoke(null, bundleSymbolicName);

         // A null bundle means the symbolic name did not resolve, and control drops to the
         // standard class loader.
         if (bundle != null) {
            // Load class from bundle using reflection
            Method loadClassMethod =
                  bundle.getClass().getMethod("loadClass", String.class);
            // Loading through the bundle lets the adapter resolve SDK classes visible to that
            // bundle rather than to this class's loader.
            return (Class<?>) loadClassMethod.invoke(bundle, className);
         }
      } catch (ClassNotFoundException e) {
         // Eclipse Platform not available, fall through
         LOGGER.fine(
               "OSGi Platform class not found, using standard classloading");
      } catch (Exception e) {
         // OSGi loading failed, fall back to standard classloading
         LOGGER.fine("OSGi bundle loading failed, using standard classloading: "
               + e.getMessage());
      }

      // Fallback to standard classloading
      return Class.forName(className);
   }

   /**
    * Create an EC2 operations instance for the specified region.
    */
   public static Ec2Operations createEc2Operations(String region) {
      // For region "us-east-1" the key is "ec2:us-east-1:v2"; a null region gives "ec2:null:v2",
      // which is still cached.
      String cacheKey = "ec2:" + region + ":v2";
      // computeIfAbsent runs the lambda at most once per key at a time; if it throws, no entry is
      // stored and the next call tries again.
      return (Ec2Operations) adapterCache.computeIfAbsent(cacheKey, k -> {
         LOGGER.info("Creating EC2 V2 adapter for region " + region);
         try {
            // Use bundle classloading for v2
            Class<?> adapterClass =
                  loadAdapterClass("com.dalvinia.awssdkv2",
                        "com.dalvinia.cloud.abstraction.v2.Ec2V2Adapter");
            // getConstructor finds only a public constructor taking exactly one String.
            return (Ec2Operations) adapterClass.getConstructor(String.class)
                  .newInstance(region);
         } catch (Exception e) {
            // Any failure, including an exception thrown inside the adapter constructor and
            // wrapped in InvocationTargetException, becomes an unchecked exception with the
            // original as cause.
            throw new RuntimeException(
                  "Failed to create EC2 V2 adapter. AWS SDK v2 JARs may be missing: "
                        + e.getMessage(), e);
         }
      });
   }

   /**
    * Create an EC2 operations instance with explicit credentials.
    */
   public static Ec2Operations createEc2Operations(String accessKey,
         String secretKey, String region) {
      // Bypasses the cache, so every call logs, loads the class and builds a new adapter.
      LOGGER.info(
            "Creating EC2 V2 adapter with credentials for region " + region);
      try {
         // Use bundle classloading for v2
         Class<?> adapterClass =
               loadAdapterClass("com.dalvinia.awssdkv2",
                     "com.dalvinia.cloud.abstraction.v2.Ec2V2Adapter");
         // Requires a public three-String constructor; arguments are passed in access key, secret
         // key, region order.
         return (Ec2Operations) adapterClass
               .getConstructor(String.class, String.class, String.class)
               .newInstance(accessKey, secretKey, region);
      } catch (Exception e) {
         throw new RuntimeException(
               "Failed to create EC2 V2 adapter. AWS SDK v2 JARs may be missing: "
                     + e.getMessage(), e);
      }
   }

   // ==================== S3 Operations ====================

   /**
    * Create an S3 operations instance for the specified region.
    */
   public static S3Operations createS3Operations(String region) {
      // Same pattern as EC2: for "eu-west-1" the key is "s3:eu-west-1:v2", one adapter per region
      // until the cache is cleared.
      String cacheKey = "s3:" + region + ":v2";
      return (S3Operations) adapterCache.computeIfAbsent(cacheKey, k -> {
         LOGGER.info("Creating S3 V2 adapter for region " + region);
         try {
            // Use bundle classloading for v2
            Class<?> adapterClass =
                  loadAdapterClass("com.dalvinia.awssdkv2",
                        "com.dalvinia.cloud.abstraction.v2.S3V2Adapter");
            return (S3Operations) adapterClass.getConstructor(String.class)
                  .newInstance(region);
         } catch (Exception e) {
            throw new RuntimeException(
                  "Failed to create S3 V2 adapter. AWS SDK v2 JARs may be missing: "
                        + e.getMessage(), e);
         }
      });
   }

   /**
    * Create an S3 operations instance with explicit credentials.
    */
   public static S3Operations createS3Operations(String accessKey,
         String secretKey, String region) {
      // Not cached; a new S3 adapter is created on every call.
      LOGGER.info("Creating S3 V2 adapter with credentials for region "
            + region);
      try {
         // Use bundle classloading for v2
         Class<?> adapterClass =
               loadAdapterClass("com.dalvinia.awssdkv2",
                     "com.dalvinia.cloud.abstraction.v2.S3V2Adapter");
         return (S3Operations) adapterClass
               .getConstructor(String.class, String.class, String.class)
               .newInstance(accessKey, secretKey, region);
      } catch (Exception e) {
         throw new RuntimeException(
               "Failed to create S3 V2 adapter. AWS SDK v2 JARs may be missing: "
                     + e.getMessage(), e);
      }
   }

   /**
    * Get default AWS credentials from environment or system properties.
    */
   private static AwsCredentials getDefaultCredentials() {
      // Environment variables win; both must be set, and if only one is, the lookup falls through
      // to system properties.
      String accessKey = System.getenv("AWS_ACCESS_KEY_ID");
      String secretKey = System.getenv("AWS_SECRET_ACCESS_KEY");

      if (accessKey != null && secretKey != null) {
         LOGGER.info("Using AWS credentials from environment variables");
         return new AwsCredentials(accessKey, secretKey);
      }

      // Try system properties
      accessKey = System.getProperty("aws.accessKeyId");
      // Both properties must be non-null for this pair to be used.
      secretKey = System.getProperty("aws.secretKey");

      if (accessKey != null && secretKey != null) {
         LOGGER.info("Using AWS credentials from system properties");
         return new AwsCredentials(accessKey, secretKey);
      }

      // Reached only when neither source supplies a complete pair.
      throw new RuntimeException(
            "No AWS credentials found. Please set environment variables "
                  + "AWS_ACCESS_KEY_ID and AWS_SECRET_ACCESS_KEY or system properties "
                  + "aws.accessKeyId and aws.secretKey");
   }

   /**
    * Create an SES operations instance for the specified region (uses default
    * credentials).
    */
   public static SesOperations createSesOperations(String region) {
      // Credentials are resolved on every call before the cache lookup, so changing the system
      // properties at runtime produces a different key and a new adapter.
      AwsCredentials credentials = getDefaultCredentials();
      return createSesOperations(credentials.getAccessKey(),
            credentials.getSecretKey(), region);
   }

   /**
    * Create an SES operations instance with explicit credentials.
    */
   public static SesOperations createSesOperations(String accessKey,
         String secretKey, String region) {
      // Keyed on access key, secret key and region, so a different secret gets its own adapter.
      // The "ses-" prefix keeps these keys apart from the other services.
      String cacheKey = "ses-" + accessKey + "-" + secretKey + "-" + region;

      // Same retry behaviour as the other cached methods: a failed construction stores nothing, so
      // the next call tries again.
      return (SesOperations) adapterCache.computeIfAbsent(cacheKey, k -> {
         try {
            // Adapter arguments are the three strings that also form the cache key.
            Class<?> adapterClass =
                  loadAdapterClass("com.dalvinia.awssdkv2",
                        "com.dalvinia.cloud.abstraction.v2.SesV2Adapter");
            return (SesOperations) adapterClass
                  .getConstructor(String.class, String.class, String.class)
                  .newInstance(accessKey, secretKey, region);
         } catch (Exception e) {
            throw new RuntimeException(
                  "Failed to create SES V2 adapter: " + e.getMessage(), e);
         }
      });
   }

   /**
    * Create a CloudWatch operations instance for the specified region.
    */
   public static CloudWatchOperations createCloudWatchOperations(String region) {
      // For "ap-south-1" the key is "cloudwatch:ap-south-1:v2".
      String cacheKey = "cloudwatch:" + region + ":v2";
      return (CloudWatchOperations) adapterCache.computeIfAbsent(cacheKey,
            k -> {
               LOGGER.info(
                     "Creating CloudWatch V2 adapter for region " + region);
               try {
                  Class<?> adapterClass =
                        loadAdapterClass("com.dalvinia.awssdkv2",
                              "com.dalvinia.cloud.abstraction.v2.CloudWatchV2Adapter");
                  return (CloudWatchOperations) adapterClass
                        .getConstructor(String.class).newInstance(region);
               } catch (Exception e) {
                  throw new RuntimeException(
                        "Failed to create CloudWatch V2 adapter. AWS SDK v2 JARs may be missing: "
                              + e.getMessage(),
                        e);
               }
            });
   }

   /**
    * Create a CloudWatch operations instance with explicit credentials.
    */
   public static CloudWatchOperations createCloudWatchOperations(
         String accessKey, String secretKey, String region) {
      // Not cached; each call builds a new adapter.
      LOGGER.info(
            "Creating CloudWatch V2 adapter with credentials for region "
                  + region);
      try {
         Class<?> adapterClass =
               loadAdapterClass("com.dalvinia.awssdkv2",
                     "com.dalvinia.cloud.abstraction.v2.CloudWatchV2Adapter");
         return (CloudWatchOperations) adapterClass
               .getConstructor(String.class, String.class, String.class)
               .newInstance(accessKey, secretKey, region);
      } catch (Exception e) {
         throw new RuntimeException(
               "Failed to create CloudWatch V2 adapter. AWS SDK v2 JARs may be missing: "
                     + e.getMessage(), e);
      }
   }

   /**
    * Create a Bedrock operations instance for the specified region.
    */
   public static BedrockOperations createBedrockOperations(String region) {
      // Key format "bedrock:<region>:v2", e.g. "bedrock:us-west-2:v2".
      String cacheKey = "bedrock:" + region + ":v2";
      return (BedrockOperations) adapterCache.computeIfAbsent(cacheKey, k -> {
         LOGGER.info("Creating Bedrock V2 adapter for region " + region);
         try {
            Class<?> adapterClass =
                  loadAdapterClass("com.dalvinia.awssdkv2",
                        "com.dalvinia.cloud.abstraction.v2.BedrockV2Adapter");
            return (BedrockOperations) adapterClass.getConstructor(String.class)
                  .newInstance(region);
         } catch (Exception e) {
            throw new RuntimeException(
                  "Failed to create Bedrock V2 adapter. AWS SDK v2 JARs may be missing: "
                        + e.getMessage(), e);
         }
      });
   }

   /**
    * Create a Bedrock operations instance with explicit credentials.
    */
   public static BedrockOperations createBedrockOperations(String accessKey,
         String secretKey, String region) {
      // Not cached; each call builds a new adapter.
      LOGGER.info(
            "Creating Bedrock V2 adapter with credentials for region " + region);
      try {
         Class<?> adapterClass =
               loadAdapterClass("com.dalvinia.awssdkv2",
                     "com.dalvinia.cloud.abstraction.v2.BedrockV2Adapter");
         return (BedrockOperations) adapterClass
               .getConstructor(String.class, String.class, String.class)
               .newInstance(accessKey, secretKey, region);
      } catch (Exception e) {
         throw new RuntimeException(
               "Failed to create Bedrock V2 adapter. AWS SDK v2 JARs may be missing: "
                     + e.getMessage(), e);
      }
   }

   /**
    * Create an Azure Resource Manager operations instance for the specified
    * service principal credentials.
    *
    * @param credentials
    *            Azure service principal credentials
    * @return Azure Resource Manager operations instance
    * @throws IllegalArgumentException
    *             if credentials are null
    */
   public static AzureResourceManagerOperations
         createAzureResourceManagerOperations(
               AzureServicePrincipalCredentials credentials) {
      // Checked before any reflection, so the caller gets IllegalArgumentException directly
      // instead of a wrapped failure.
      if (credentials == null) {
         throw new IllegalArgumentException("credentials cannot be null");
      }

      try {
         // Uses a different bundle name from the AWS adapters; the same Class.forName fallback
         // applies.
         Class<?> adapterClass =
               loadAdapterClass("com.dalvinia.azuresdk",
                     "com.dalvinia.cloud.azure.AzureResourceManagerAdapter");
         return (AzureResourceManagerOperations) adapterClass
               .getConstructor(AzureServicePrincipalCredentials.class)
               .newInstance(credentials);
      } catch (InvocationTargetException ite) {
         // Unwraps constructor failures: an IllegalArgumentException thrown by the adapter is
         // rethrown unchanged, while a checked cause such as IOException is wrapped; if the cause
         // is null the InvocationTargetException itself is used.
         Throwable cause = ite.getCause() != null ? ite.getCause() : ite;

         if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
         }
         throw new RuntimeException(
               "Failed to construct AzureResourceManagerAdapter: " + cause,
               cause);
      } catch (Exception e) {
         // Covers the remaining reflective failures, such as ClassNotFoundException or
         // NoSuchMethodException when no constructor takes the credentials type.
         throw new RuntimeException(
               "Failed to create Azure Resource Manager adapter. Azure SDK JARs may be missing: "
                     + e.getMessage(), e);
      }
   }

   /**
    * Clear the adapter cache.
    */
   public static void clearCache() {
      // Only drops the cache's references; callers still holding earlier adapters keep using them,
      // and the next factory call builds a new one.
      adapterCache.clear();
      LOGGER.info("Cleared adapter cache");
   }

   /**
    * Reload configuration from properties file.
    */
   public static synchronized void reloadConfig() {
      // Both fields are reset under the class lock, and every reader of config is synchronized, so
      // no caller sees the null between these steps.
      configLoaded = false;
      config = null;
      loadConfig();
      // Cleared after reloading so adapters built afterwards follow the new configuration.
      clearCache();
   }

   /**
    * Set SDK version.
    */
   public static synchronized void setSdkVersion(SdkVersion version) {
      // Loading first matters: otherwise a later lazy loadConfig would replace config and lose the
      // value set here.
      loadConfig();
      // A null version throws NullPointerException here before the cache is cleared; the value
      // lives only in memory and reloadConfig discards it.
      config.setProperty(SDK_VERSION_KEY, version.value);
      // Cached adapters are dropped so the new version takes effect on the next factory call.
      clearCache();
   }
}
