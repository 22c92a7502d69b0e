/*
 * Stand-in for jtools.license.LicenseEvent of the maker's private licence library, which is not
 * available. An announcement seen by a licence monitor, with the memento it concerns.
 */
package jtools.license;

import java.util.EventObject;

public class LicenseEvent extends EventObject {

    public LicenseEvent(LicenseMonitor source, LicenseMonitorMemento memento) {
        super(source);
        _memento = memento;
    }

    /**
     * @return the memento received from the other host
     */
    public LicenseMonitorMemento getMemento() {
        return _memento;
    }

    @Override
    public String toString() {
        return "LicenseEvent[" + _memento + "]";
    }

    private final transient LicenseMonitorMemento _memento;

    private static final long serialVersionUID = 1L;
}
