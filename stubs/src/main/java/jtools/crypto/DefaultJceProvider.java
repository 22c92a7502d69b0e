/*
 * Stand-in for jtools.crypto.DefaultJceProvider of the maker's private "jtools" library, which is
 * not available. The original installs the library's preferred JCE provider when created; here
 * the JDK's own providers are used, so creating it only checks that the platform has providers.
 */
package jtools.crypto;

import java.security.Security;

public class DefaultJceProvider {

    /**
     * @throws IllegalStateException when the platform has no security provider at all
     */
    public DefaultJceProvider() {
        if (Security.getProviders().length == 0) {
            throw new IllegalStateException("no JCE provider installed");
        }
    }
}
