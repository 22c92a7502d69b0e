package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Central manager of what application mode should be presented to end users.
 */
public class ApplicationMode {

    private ApplicationMode() {}

    /**
     * A single instance shared by all callers.
     */
    public static ApplicationMode getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ApplicationMode();
        }
        return INSTANCE;
    }

    /**
     * Returns the various application modes that currently have licenses to execute. This does not in itself know what
     * part of the system (workbench, or client components) have, or are able to be performed in any particular mode,
     * but will report all licenses that have been applied.
     *
     * @return the different potential known execution modes, from most-precedent to least.
     */
    private static Collection<Mode> getLicensedModes() {
        // The insertion order is the precedence, from most to least. DEMO is always added, so the
        // result is never empty and never contains LITE.
        Collection<Mode> result = new ArrayList<Mode>();
        if (PrivilegeManager.getInstance().getLoadTestPrivilegeSet() != null) {
            result.add(Mode.LOADTESTER);
        }
        if (PrivilegeManager.getInstance().getFunctionalTestPrivilegeSet() != null) {
            result.add(Mode.QATESTER);
        }
        // LITE is not selectable from the license
        result.add(Mode.DEMO);
        return Collections.unmodifiableCollection(result);
    }

    /**
     * Queries for the best application mode that the user is licensed to employ.
     * <p/>
     * Do not cache this value, as it can dynamically change.
     * @return the most precedent mode that the current user is licensed for.
     */
    public Mode getBestLicensedMode() {
        // Recomputed from PrivilegeManager on every call, so newly applied licenses show up
        // immediately.
        Collection<Mode> modes = getLicensedModes();
        if (modes.contains(Mode.LOADTESTER)) {
            return Mode.LOADTESTER;
        } else if (modes.contains(Mode.QATESTER)) {
            return Mode.QATESTER;
        } else {
            return Mode.DEMO;
        }
    }

    /**
     * The mode is recomputed for each listener rather than once per notification.
     */
    public void notifyNewMode() {
        for (ApplicationModeListener listener: _listeners) {
            listener.modeChanged(getBestLicensedMode());
        }
    }

    public void addListener(ApplicationModeListener listener) {
        _listeners.add(listener);
    }

    public String getApplicationTitle() {
        // This goes through the singleton rather than this, which is the same object.
        Mode m = getInstance().getBestLicensedMode();
        switch (m) {
            case QATESTER:
                return TextFactory.getText(ident+"qa_title");
            case LOADTESTER:
                return TextFactory.getText(ident+"load_title");
            case LITE:
                return TextFactory.getText(ident+"lite_title");
            case DEMO:
                return TextFactory.getText(ident+"demo_title");
            default:
                // Reached only if Mode gains a constant that is not listed here.
                throw new RuntimeException("unreachable code");
        }
    }

    private static ApplicationMode INSTANCE;
    /**
     * Prefix for text keys, e.g. "WorkbenchTitleManager.qa_title".
     */
    private static final String ident = "WorkbenchTitleManager.";

    public enum Mode {
        QATESTER,
        LOADTESTER,
        /**
         * getBestLicensedMode never returns LITE, so the lite title is never chosen.
         */
        @Deprecated LITE,
        DEMO
    }

    private List<ApplicationModeListener> _listeners = new ArrayList<ApplicationModeListener>();
}
