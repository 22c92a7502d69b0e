/*
 * Stand-in for jtools.jlm.model.SoftwareLicense of the maker's private licence library, which is
 * not available. The original decodes and verifies a signed licence file with the product's key
 * material. This stand-in has no decoder and no keys: createSoftwareLicense always refuses, so no
 * licence file is ever accepted.
 */
package jtools.jlm.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class SoftwareLicense {

    private SoftwareLicense(Properties properties) {
        _properties = properties;
    }

    /**
     * Would decode and verify the licence in the stream.
     *
     * @throws IOException always: licences cannot be verified without the licence library
     */
    public static SoftwareLicense createSoftwareLicense(byte[] public_key, byte[] encoding_key, InputStream in)
            throws IOException, ClassNotFoundException {
        throw new IOException("licence cannot be verified: the licence library is not available");
    }

    /**
     * @return the licence's properties (a copy)
     */
    public Properties getLicenseProperties() {
        Properties copy = new Properties();
        copy.putAll(_properties);
        return copy;
    }

    private final Properties _properties;
}
