/*
 * Stand-in for jtools.license.EngineLicenseMonitor of the maker's private licence library, which
 * is not available. A load engine announces itself with one memento when it starts, so that the
 * controllers on the network see it; it does not listen.
 */
package jtools.license;

import java.util.Collections;

public class EngineLicenseMonitor extends LicenseMonitor {

    public EngineLicenseMonitor(LicenseMonitorMemento memento) {
        addMementos(Collections.singleton(memento));
    }
}
