package com.aldelix.util;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;

/**
 * Helper class for encrypting and decrypting credentials using AES-256-GCM.
 * The encryption key is derived from machine-specific unique identifiers,
 * ensuring credentials can only be decrypted on the same machine they were encrypted on.
 *
 * Encrypted format:
 * ENC:<base64(salt + iv + ciphertext_and_tag)>
 */
public class CredentialEncryptor {

    private static final String ALGORITHM = "AES/GCM/NoPadding";
    private static final String KEY_ALGORITHM = "AES";
    private static final int KEY_SIZE = 256;
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH = 128;
    private static final int SALT_LENGTH = 16;
    private static final int PBKDF2_ITERATIONS = 10000;
    private static final String ENCRYPTION_MARKER = "ENC:";

    /**
     * Encrypts a username and password using AES-256-GCM encryption.
     * The encryption key is derived from the machine's unique identifier.
     *
     * @param username The username to encrypt (cannot be null)
     * @param password The password to encrypt (cannot be null)
     * @return Encrypted data in format: ENC:<base64(salt+iv+ciphertext)>
     * @throws GeneralSecurityException if encryption fails
     */
    public static String encryptCredentials(String username, String password)
            throws GeneralSecurityException {
        if (username == null || password == null) {
            throw new IllegalArgumentException("Username and password cannot be null");
        }

        // Generate random salt and IV for this encryption operation
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[GCM_IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);

        // Derive encryption key from machine-specific data
        SecretKey key = deriveKey(salt);

        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);

            // Combine username and password with a delimiter
            // Format: |2|username|password|
            String credentials = String.format("|2|%s|%s|", username, password);
            byte[] plaintext = credentials.getBytes(StandardCharsets.UTF_8);

            byte[] ciphertext = cipher.doFinal(plaintext);

            // Combine salt + iv + ciphertext (which includes tag)
            ByteBuffer buffer = ByteBuffer.allocate(salt.length + iv.length + ciphertext.length);
            buffer.put(salt);
            buffer.put(iv);
            buffer.put(ciphertext);

            // Return with marker prefix and base64 encoding
            String encrypted = ENCRYPTION_MARKER +
                    Base64.getEncoder().encodeToString(buffer.array());

            // Clear sensitive data
            Arrays.fill(plaintext, (byte) 0);
            clearString(credentials);

            return encrypted;
        } finally {
            // Clear encryption key from memory
            clearKey(key);
        }
    }

    /**
     * Decrypts encrypted credentials using AES-256-GCM.
     * Must be decrypted on the same machine that encrypted them.
     *
     * @param encryptedData The encrypted data in format: ENC:<base64(salt+iv+ciphertext)>
     * @return String array with [0] = username, [1] = password
     * @throws GeneralSecurityException if decryption fails
     * @throws IllegalArgumentException if format is invalid
     */
    public static String[] decryptCredentials(String encryptedData)
            throws GeneralSecurityException {
        System.out.println(timestamp() + " [CredentialEncryptor] === decryptCredentials() START ===");
        if (encryptedData == null || !encryptedData.startsWith(ENCRYPTION_MARKER)) {
            throw new IllegalArgumentException("Invalid encrypted data format");
        }

        // Remove marker and decode from base64
        System.out.println(timestamp() + " [CredentialEncryptor] Decoding Base64");
        String base64Data = encryptedData.substring(ENCRYPTION_MARKER.length());
        byte[] data = Base64.getDecoder().decode(base64Data);

        // Extract salt, IV, and ciphertext
        System.out.println(timestamp() + " [CredentialEncryptor] Extracting salt, IV, ciphertext");
        if (data.length < SALT_LENGTH + GCM_IV_LENGTH + (GCM_TAG_LENGTH / 8)) {
            throw new IllegalArgumentException("Encrypted data too short");
        }

        ByteBuffer buffer = ByteBuffer.wrap(data);
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[GCM_IV_LENGTH];
        buffer.get(salt);
        buffer.get(iv);

        byte[] ciphertext = new byte[buffer.remaining()];
        buffer.get(ciphertext);

        // Derive encryption key from machine-specific data
        System.out.println(timestamp() + " [CredentialEncryptor] Calling deriveKey() with PBKDF2_ITERATIONS=" + PBKDF2_ITERATIONS);
        SecretKey key = deriveKey(salt);
        System.out.println(timestamp() + " [CredentialEncryptor] deriveKey() complete");

        try {
            System.out.println(timestamp() + " [CredentialEncryptor] Initializing AES-GCM cipher");
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);

            System.out.println(timestamp() + " [CredentialEncryptor] Performing AES decryption");
            byte[] plaintext = cipher.doFinal(ciphertext);
            System.out.println(timestamp() + " [CredentialEncryptor] AES decryption complete");

            String credentials = new String(plaintext, StandardCharsets.UTF_8);

            // Parse credentials in the format: |2|username|password|
            System.out.println(timestamp() + " [CredentialEncryptor] Parsing credential format");
            if (!credentials.startsWith("|2|") || !credentials.endsWith("|")) {
                Arrays.fill(plaintext, (byte) 0);
                clearString(credentials);
                throw new IllegalArgumentException("Invalid decrypted credential format");
            }
            String[] parts = credentials.substring(3, credentials.length() - 1).split("\\|", 2);
            if (parts.length != 2) {
                Arrays.fill(plaintext, (byte) 0);
                clearString(credentials);
                throw new IllegalArgumentException("Invalid credential structure");
            }

            // Clear sensitive data
            Arrays.fill(plaintext, (byte) 0);
            clearString(credentials);
            System.out.println(timestamp() + " [CredentialEncryptor] === decryptCredentials() END ===");
            return parts;
        } finally {
            // Clear encryption key from memory
            clearKey(key);
        }
    }

    /**
     * Checks if credentials are encrypted.
     *
     * @param data The data to check
     * @return true if data appears to be encrypted, false otherwise
     */
    public static boolean isEncrypted(String data) {
        return data != null && data.startsWith(ENCRYPTION_MARKER);
    }

    /**
     * Derives an encryption key from machine-specific unique identifiers.
     * Uses PBKDF2 with SHA-256 for key derivation.
     *
     * @param salt The salt used for key derivation
     * @return A SecretKey for AES encryption
     * @throws GeneralSecurityException if key derivation fails
     */
    private static SecretKey deriveKey(byte[] salt) throws GeneralSecurityException {
        System.out.println(timestamp() + " [CredentialEncryptor] deriveKey() - Calling getMachineFingerprint()");
        String machineFingerprint = getMachineFingerprint();
        System.out.println(timestamp() + " [CredentialEncryptor] deriveKey() - getMachineFingerprint() complete");
        char[] password = machineFingerprint.toCharArray();

        try {
            System.out.println(timestamp() + " [CredentialEncryptor] deriveKey() - Starting PBKDF2 with " + PBKDF2_ITERATIONS + " iterations");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            KeySpec spec = new PBEKeySpec(password, salt, PBKDF2_ITERATIONS, KEY_SIZE);
            SecretKey tmp = factory.generateSecret(spec);
            System.out.println(timestamp() + " [CredentialEncryptor] deriveKey() - PBKDF2 complete");
            return new ClearableKey(tmp.getEncoded());
        } finally {
            // Clear password from memory
            Arrays.fill(password, '\0');
        }
    }

    /**
     * Gets a machine-specific fingerprint using multiple unique identifiers.
     * Uses the most stable MAC address from physical network adapters.
     * This ensures the fingerprint remains consistent across reboots.
     * Excludes virtual interfaces (Docker, VirtualBox, VMware, loopback, etc.)
     *
     * @return A string fingerprint unique to this machine
     */
    private static String getMachineFingerprint() {
        StringBuilder fingerprint = new StringBuilder();
        String primaryMAC = null;

        Debug.log.out("CredentialEncryptor: Generating machine fingerprint...");

        // Try to get the most stable MAC address (from physical network adapter)
        try {
            // Priority order: look for common physical interface names
            java.util.List<String> physicalMACs = new java.util.ArrayList<>();
            java.util.List<String> allMACs = new java.util.ArrayList<>();
            java.util.Enumeration<java.net.NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                java.net.NetworkInterface ni = interfaces.nextElement();

                // Get MAC address
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder macStr = new StringBuilder();
                    for (byte b : mac) {
                        macStr.append(String.format("%02X", b));
                    }
                    String macAddr = macStr.toString();

                    // Get interface name and characteristics
                    String name = ni.getName().toLowerCase();
                    String displayName = (ni.getDisplayName() != null) ? ni.getDisplayName().toLowerCase() : "";

                    // Check if interface is virtual using Java's isVirtual() method
                    boolean isVirtual = ni.isVirtual();

                    // Also check by name patterns as additional safeguard for edge cases
                    boolean hasVirtualName = name.contains("docker") ||
                                           name.contains("vbox") ||
                                           name.contains("vmnet") ||
                                           name.contains("vmware") ||
                                           name.contains("veth") ||
                                           name.contains("br-") ||
                                           name.contains("virbr") ||
                                           name.contains("utun") ||
                                           name.contains("tap") ||
                                           name.contains("tun") ||
                                           name.contains("awdl") ||
                                           name.contains("llw") ||
                                           name.contains("bridge");

                    // Also check display name for virtual indicators (Windows)
                    boolean hasVirtualDisplayName = displayName.contains("virtual") ||
                                                   displayName.contains("vpn") ||
                                                   displayName.contains("tunnel") ||
                                                   displayName.contains("hyper-v") ||
                                                   displayName.contains("bluetooth") ||
                                                   displayName.contains("teredo");

                    // Check for common virtual MAC address prefixes
                    boolean hasVirtualMACPrefix = macAddr.startsWith("00005E") || // IANA (VRRP)
                                                 macAddr.startsWith("00163E") || // Xen
                                                 macAddr.startsWith("000569") || // VMware
                                                 macAddr.startsWith("000C29") || // VMware
                                                 macAddr.startsWith("001C14") || // VMware
                                                 macAddr.startsWith("005056") || // VMware
                                                 macAddr.startsWith("080027") || // VirtualBox
                                                 macAddr.startsWith("0A0027") || // VirtualBox
                                                 macAddr.startsWith("525400");   // QEMU/KVM

                    // Combined check: any indicator marks the interface as virtual
                    boolean isVirtualInterface = isVirtual || hasVirtualName || hasVirtualDisplayName || hasVirtualMACPrefix;

                    // Store all interfaces for logging
                    String interfaceInfo = name + ":" + macAddr;
                    allMACs.add(interfaceInfo);

                    // Skip loopback and virtual interfaces
                    if (ni.isLoopback() || isVirtualInterface) {
                        continue;
                    }

                    // Physical interface found
                    physicalMACs.add(interfaceInfo);

                    // Prefer common physical interface names (en0 on Mac, eth0/enp on Linux, first found on Windows)
                    if (primaryMAC == null && (name.equals("en0") || name.equals("eth0") ||
                                              name.equals("en1") || name.equals("eth1") ||
                                              name.startsWith("enp"))) {
                        primaryMAC = macAddr;
                        Debug.log.out("CredentialEncryptor: Found primary interface: " + name + " with MAC: " + macAddr);
                    }
                }
            }

            // Sort physical MACs deterministically (by interface name, then MAC)
            Collections.sort(physicalMACs);
            Collections.sort(allMACs);

            // Use primary MAC if found, otherwise use first physical MAC
            if (primaryMAC != null) {
                fingerprint.append(primaryMAC);
                Debug.log.out("CredentialEncryptor: Using primary MAC for fingerprint");
            } else if (!physicalMACs.isEmpty()) {
                // Extract just MAC from first physical interface
                String firstPhysical = physicalMACs.get(0);
                fingerprint.append(firstPhysical.split(":")[1]); // Skip interface name, get MAC
                Debug.log.out("CredentialEncryptor: Using first physical MAC: " + firstPhysical);
            } else if (!allMACs.isEmpty()) {
                // Fallback: use any interface, even a possibly virtual one
                String firstMAC = allMACs.get(0);
                fingerprint.append(firstMAC.split(":")[1]);
                Debug.log.out("CredentialEncryptor: Warning - using potentially virtual MAC: " + firstMAC);
            } else {
                fingerprint.append("DEFAULT_MAC");
                Debug.log.out("CredentialEncryptor: Warning - no network interfaces found, using default");
            }

            // Log all interfaces for debugging purposes
            Debug.log.out("CredentialEncryptor: Physical interfaces: " + physicalMACs);
            Debug.log.out("CredentialEncryptor: All interfaces: " + allMACs);

        } catch (Exception e) {
            fingerprint.append("DEFAULT_MAC");
            Debug.log.out("CredentialEncryptor: Error enumerating network interfaces", e);
        }

        // Add hostname for additional uniqueness
        try {
            String hostname = InetAddress.getLocalHost().getHostName();
            // Get just the machine name part (strip any domain suffix)
            int dotIndex = hostname.indexOf('.');
            if (dotIndex > 0) {
                hostname = hostname.substring(0, dotIndex);
            }
            fingerprint.append(hostname.toLowerCase());
            Debug.log.out("CredentialEncryptor: Using hostname: " + hostname.toLowerCase());
        } catch (Exception e) {
            fingerprint.append("localhost");
            Debug.log.out("CredentialEncryptor: Error getting hostname, using localhost", e);
        }

        // Add username from system properties
        // Use the actual user.name property without lowercasing to maintain consistency
        String username = System.getProperty("user.name", "user");
        fingerprint.append(username);
        Debug.log.out("CredentialEncryptor: Using username: " + username);

        // Add application-specific constant
        fingerprint.append("WPI_PORTAL_CREDS_2025");

        // Log a short hash prefix of the fingerprint; the raw fingerprint is returned
        String finalFingerprint = fingerprint.toString();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(finalFingerprint.getBytes(StandardCharsets.UTF_8));
            String hashHex = Base64.getEncoder().encodeToString(hash).substring(0, 8);
            Debug.log.out("CredentialEncryptor: Fingerprint hash prefix: " + hashHex);
        } catch (NoSuchAlgorithmException e) {
            // The hash is only used for logging, so it is skipped if unavailable
        }

        return finalFingerprint;
    }

    /**
     * Get formatted timestamp for debug logging.
     */
    private static String timestamp() {
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss.SSS");
        return fmt.format(new Date());
    }

    /**
     * Clears a SecretKey from memory by zeroing the key bytes it holds.
     *
     * @param key The SecretKey to clear
     */
    private static void clearKey(SecretKey key) {
        if (key instanceof ClearableKey) {
            ((ClearableKey) key).destroy();
        }
    }

    /**
     * An AES key that keeps its own bytes, so destroy() can zero them; SecretKeySpec only hands out copies.
     */
    private static final class ClearableKey implements SecretKey {
        private static final long serialVersionUID = 1L;
        private final byte[] _raw;
        ClearableKey(byte[] raw) { _raw = raw; }
        @Override public String getAlgorithm() { return KEY_ALGORITHM; }
        @Override public String getFormat() { return "RAW"; }
        @Override public byte[] getEncoded() { return _raw.clone(); }
        @Override public void destroy() { Arrays.fill(_raw, (byte) 0); }
    }

    /**
     * Clears a String from memory (best effort - Strings are immutable).
     *
     * @param str The String to clear
     */
    private static void clearString(String str) {
        // Note: Strings are immutable in Java, so we can't actually clear them
        // This method serves as documentation of intent
        // In practice, the garbage collector will clean up String objects
        // but we minimize their lifetime
    }
}
