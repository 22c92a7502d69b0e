/*
 * Stand-in for jtools.license.LicenseEventListener of the maker's private licence library, which
 * is not available. Every callback has an empty default body, so a listener overrides only what
 * it needs.
 */
package jtools.license;

public interface LicenseEventListener {

    /** Any announcement of another host, for every licence. */
    default void announceReceived(LicenseEvent e) {
    }

    /** Another host announced a demo licence. */
    default void demoStarted(LicenseEvent e) {
    }

    /** Another host runs a demo licence while this host also does. */
    default void demoConflictDiscovered(LicenseEvent e) {
    }

    /** Another host announced a licence serial that this host announces too. */
    default void conflictDiscovered(LicenseEvent e) {
    }

    /** Another host told the holders of a licence of this host to stop using it. */
    default void terminateReceived(LicenseEvent e) {
    }

    /** A licence of this host is no longer valid (after a conflict or a termination). */
    default void invalidLicense(LicenseEvent e) {
    }
}
