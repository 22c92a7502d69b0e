package com.dalvinia.vm;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.util.Duration;

import java.security.Security;

/**
 * Settings of the Java virtual machine that the application applies at its start.
 */
public class VmProperties {
   /**
    * System property that switches the TLS server name indication of the JVM.
    */
   public static final String SNI_PROPERTY = "jsse.enableSNIExtension";

   /**
    * Security property holding how long the JVM caches host name lookups (seconds).
    */
   public static final String DNS_CACHE_TTL_PROPERTY = "networkaddress.cache.ttl";

   private VmProperties() {
   }

   /**
    * Applies the settings: the host name lookup time-to-live from the application settings (when
    * one is set) and logs the state of server name indication.
    */
   public static void initialize() {
      try {
         final Duration ttl = SystemProperties.getInstance().getHostnameLookupTTL();
         if (ttl != null) {
            final long seconds = Math.max(0L, ttl.toMilliSeconds() / 1000L);
            Security.setProperty(DNS_CACHE_TTL_PROPERTY, Long.toString(seconds));
         }
      } catch (final RuntimeException e) {
         Debug.log.out("VmProperties.initialize() - unable to apply the host name lookup TTL", e);
      }
      Debug.log.out("VmProperties.initialize() - SNI " + (isSNIEnabled() ? "enabled" : "disabled")
            + ", " + DNS_CACHE_TTL_PROPERTY + "=" + Security.getProperty(DNS_CACHE_TTL_PROPERTY));
   }

   /**
    * @return whether the JVM sends the server name in TLS handshakes
    */
   public static boolean isSNIEnabled() {
      return Boolean.parseBoolean(System.getProperty(SNI_PROPERTY, "true"));
   }
}
