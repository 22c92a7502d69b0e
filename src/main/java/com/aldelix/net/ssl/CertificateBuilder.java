/*
 * Encodes X.509 v3 certificates by hand in DER and signs them with SHA-256 and RSA. Each of the
 * two factories builds a name and a list of encoded extensions and passes them to sign. sign
 * assembles the to-be-signed structure, signs it, and wraps it with the algorithm and the
 * signature bit string. It then parses the bytes back with CertificateFactory. All encoding rests
 * on tlv, which writes a tag, a definite length and the value; sequence, oid, integer, utf8 and
 * time build on it.
 */
package com.aldelix.net.ssl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Builds X.509 v3 certificates signed with SHA-256 and RSA, using only the public security API of
 * the JDK: the certificate is encoded in DER here, signed with {@link Signature} and read back
 * with {@link CertificateFactory}. It makes the two kinds the recorder needs: a self-signed
 * certificate authority, and server certificates for host names signed by it.
 */
final class CertificateBuilder {
    private CertificateBuilder() {
    }

    /**
     * Creates a self-signed certificate authority.
     *
     * @param common_name the name of the authority
     * @param organization the organization named in the certificate
     * @param public_key key certified
     * @param private_key the matching private key, which signs
     * @param days validity
     */
    static X509Certificate createAuthority(String common_name, String organization, PublicKey public_key,
            PrivateKey private_key, int days) throws GeneralSecurityException {
        // The same encoded name serves as both issuer and subject, which is what makes the
        // certificate self-signed.
        byte[] name = name(common_name, organization);
        // SHA-1 of the encoded public key. createServerCertificate computes the same digest from
        // the authority's public key for its authority key identifier, so the two identifiers
        // match.
        byte[] key_id = keyIdentifier(public_key);
        List<byte[]> extensions = new ArrayList<byte[]>();
        // basicConstraints: cA TRUE (critical)
        extensions.add(extension(OID_BASIC_CONSTRAINTS, true, sequence(tlv(0x01, new byte[] { (byte) 0xFF }))));
        // keyUsage: keyCertSign, cRLSign (critical)
        extensions.add(extension(OID_KEY_USAGE, true, tlv(0x03, new byte[] { 0x01, 0x06 })));
        extensions.add(extension(OID_SUBJECT_KEY_ID, false, tlv(0x04, key_id)));
        // The private key signs the certificate of its own public key.
        return sign(name, name, public_key, private_key, days, extensions);
    }

    /**
     * Creates a server certificate for a host name (or literal address), signed by an authority.
     */
    static X509Certificate createServerCertificate(String host, X509Certificate authority,
            PrivateKey authority_key, PublicKey public_key, int days) throws GeneralSecurityException {
        // The issuer is taken from the authority's encoded subject principal, so it matches that
        // subject byte for byte.
        byte[] issuer = authority.getSubjectX500Principal().getEncoded();
        String organization = null;
        // With a null organization, name emits only the common name, so the subject holds just the
        // host.
        byte[] subject = name(host, organization);
        List<byte[]> extensions = new ArrayList<byte[]>();
        // basicConstraints: cA FALSE
        extensions.add(extension(OID_BASIC_CONSTRAINTS, false, sequence()));
        // keyUsage: digitalSignature, keyEncipherment (critical)
        extensions.add(extension(OID_KEY_USAGE, true, tlv(0x03, new byte[] { 0x05, (byte) 0xA0 })));
        // extendedKeyUsage: serverAuth
        extensions.add(extension(OID_EXT_KEY_USAGE, false, sequence(oid(OID_SERVER_AUTH))));
        // The host goes in as an IP address or as a DNS name, whichever generalName chooses.
        extensions.add(extension(OID_SUBJECT_ALT_NAME, false, sequence(generalName(host))));
        extensions.add(extension(OID_SUBJECT_KEY_ID, false, tlv(0x04, keyIdentifier(public_key))));
        // authorityKeyIdentifier: [0] keyIdentifier
        extensions.add(extension(OID_AUTHORITY_KEY_ID, false,
                sequence(tlv(0x80, keyIdentifier(authority.getPublicKey())))));
        // Signed with the authority's private key, not with the key being certified.
        return sign(issuer, subject, public_key, authority_key, days, extensions);
    }

    private static X509Certificate sign(byte[] issuer, byte[] subject, PublicKey public_key, PrivateKey signing_key,
            int days, List<byte[]> extensions) throws GeneralSecurityException {
        long now = System.currentTimeMillis();
        // One day is 86,400,000 ms, so the certificate is already valid on a peer whose clock lags
        // by up to a day.
        Date not_before = new Date(now - 24L * 60L * 60L * 1000L);
        // The long constants keep the product in long; 365 days gives 31,536,000,000 ms, which
        // would overflow an int.
        Date not_after = new Date(now + days * 24L * 60L * 60L * 1000L);
        // The AlgorithmIdentifier with NULL parameters is used twice: inside the to-be-signed part
        // and in the outer certificate.
        byte[] algorithm = sequence(oid(OID_SHA256_WITH_RSA), tlv(0x05, new byte[0]));
        // Field order is fixed by X.509: explicit [0] version 2 (meaning v3), serial, algorithm,
        // issuer, validity, subject, SubjectPublicKeyInfo from getEncoded, and explicit [3]
        // extensions. The serial is 63 random bits plus one, so it is positive and never zero.
        byte[] tbs = sequence(
                tlv(0xA0, integer(BigInteger.valueOf(2))),
                integer(new BigInteger(63, RANDOM).add(BigInteger.ONE)),
                algorithm,
                issuer,
                sequence(time(not_before), time(not_after)),
                subject,
                public_key.getEncoded(),
                tlv(0xA3, sequence(extensions.toArray(new byte[extensions.size()][]))));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(signing_key);
        signer.update(tbs);
        byte[] signature = signer.sign();
        // A BIT STRING value starts with its count of unused bits, here zero, so the signature is
        // copied in one byte along.
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        byte[] certificate = sequence(tbs, algorithm, tlv(0x03, bits));
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // Parsing the bytes back yields a provider certificate object; malformed DER surfaces as a
        // CertificateException.
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificate));
    }

    // **************************************************************************
    //      DER encoding
    // **************************************************************************

    private static byte[] name(String common_name, String organization) {
        // Each relative distinguished name is a SET (0x31) holding one attribute; the
        // organization, when given, comes before the common name.
        List<byte[]> rdns = new ArrayList<byte[]>(2);
        if (organization != null)
            rdns.add(tlv(0x31, sequence(oid(OID_ORGANIZATION), utf8(organization))));
        rdns.add(tlv(0x31, sequence(oid(OID_COMMON_NAME), utf8(common_name))));
        return sequence(rdns.toArray(new byte[rdns.size()][]));
    }

    private static byte[] generalName(String host) {
        // The pattern is only a syntactic filter. If getByName then throws UnknownHostException,
        // the host is written as a DNS name instead.
        if (IP_LITERAL.matcher(host).matches()) {
            try {
                // iPAddress [7]
                return tlv(0x87, InetAddress.getByName(host).getAddress());
            } catch (java.net.UnknownHostException uhe) {
                // fall through to a DNS name
            }
        }
        // dNSName [2]
        return tlv(0x82, host.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The critical flag is written only when true, because DER omits a BOOLEAN equal to its
     * default FALSE. The extension value is wrapped in an OCTET STRING.
     */
    private static byte[] extension(String oid, boolean critical, byte[] value) {
        if (critical)
            return sequence(oid(oid), tlv(0x01, new byte[] { (byte) 0xFF }), tlv(0x04, value));
        return sequence(oid(oid), tlv(0x04, value));
    }

    /**
     * Always 20 bytes, taken over the whole SubjectPublicKeyInfo encoding.
     */
    private static byte[] keyIdentifier(PublicKey key) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-1").digest(key.getEncoded());
    }

    private static byte[] time(Date date) {
        SimpleDateFormat format;
        int tag;
        SimpleDateFormat year = new SimpleDateFormat("yyyy", Locale.ROOT);
        year.setTimeZone(GMT);
        // The year is read in GMT so that it matches the encoded time. Years below 2050 use
        // UTCTime with a two-digit year; later years use GeneralizedTime with four digits.
        if (Integer.parseInt(year.format(date)) < 2050) {
            format = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT);
            tag = 0x17; // UTCTime
        } else {
            format = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.ROOT);
            tag = 0x18; // GeneralizedTime
        }
        format.setTimeZone(GMT);
        return tlv(tag, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] utf8(String s) {
        return tlv(0x0C, s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * toByteArray gives the minimal two's-complement form a DER INTEGER needs. It adds a leading
     * zero byte when the top bit is set, which keeps a positive value positive.
     */
    private static byte[] integer(BigInteger value) {
        return tlv(0x02, value.toByteArray());
    }

    private static byte[] oid(String dotted) {
        String[] parts = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream(16);
        out.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
        // Each later arc is written in base 128, most significant group first. For 113549 the
        // groups are 6, 119 and 13, written as 0x86 0xF7 0x0D.
        for (int i = 2; i < parts.length; i++) {
            long value = Long.parseLong(parts[i]);
            // Ten 7-bit groups hold 70 bits, enough for any long.
            byte[] tmp = new byte[10];
            int n = 0;
            do {
                tmp[n++] = (byte) (value & 0x7F);
                value >>>= 7;
            } while (value != 0);
            // tmp holds the groups least significant first, so it is written backwards, with the
            // high bit set on every byte but the last.
            for (int j = n - 1; j >= 0; j--)
                out.write(tmp[j] | (j > 0 ? 0x80 : 0));
        }
        return tlv(0x06, out.toByteArray());
    }

    private static byte[] sequence(byte[]... parts) {
        return tlv(0x30, concat(parts));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /**
     * The initial capacity allows one tag byte and up to five length bytes.
     */
    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length + 6);
        out.write(tag);
        int length = value.length;
        // Lengths below 128 take one byte. Longer ones write 0x80 | count followed by big-endian
        // bytes; a 300-byte value gets 0x82 0x01 0x2C.
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = 0;
            for (int l = length; l != 0; l >>>= 8)
                bytes++;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--)
                out.write((length >>> (8 * i)) & 0xFF);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static final String OID_SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
    private static final String OID_COMMON_NAME = "2.5.4.3";
    private static final String OID_ORGANIZATION = "2.5.4.10";
    private static final String OID_BASIC_CONSTRAINTS = "2.5.29.19";
    private static final String OID_KEY_USAGE = "2.5.29.15";
    private static final String OID_EXT_KEY_USAGE = "2.5.29.37";
    private static final String OID_SUBJECT_ALT_NAME = "2.5.29.17";
    private static final String OID_SUBJECT_KEY_ID = "2.5.29.14";
    private static final String OID_AUTHORITY_KEY_ID = "2.5.29.35";
    private static final String OID_SERVER_AUTH = "1.3.6.1.5.5.7.3.1";

    /**
     * Matches digits and dots, or hex digits with at least one colon, so bracket-free IPv6
     * literals count as addresses.
     */
    private static final Pattern IP_LITERAL = Pattern.compile("[0-9.]+|[0-9A-Fa-f:]*:[0-9A-Fa-f:.]*");
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
    /**
     * Shared source of the random serial numbers.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
}
