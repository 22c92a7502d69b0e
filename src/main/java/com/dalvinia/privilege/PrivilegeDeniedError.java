package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;
import com.dalvinia.util.DetailedError;

/**
 * A privilege check that failed. The code tells why (see PrivilegeManager.checkPrivilege):
 * 0 no licence installed, 1 no licence holds the privilege, 2 the licence is for an older
 * version, 3 expired, 4 disabled, 5 all licences disabled, 6 the licence is for a newer version,
 * 8 deactivated.
 */
public class PrivilegeDeniedError extends DetailedError {

    /**
     * @param code the reason code
     * @param description what was denied, e.g. the privilege's description
     */
    public PrivilegeDeniedError(int code, String description) {
        super(TextFactory.getText("PrivilegeDeniedError.title"),
              description,
              TextFactory.getText("PrivilegeDeniedError.reason_" + code),
              TextFactory.getText("PrivilegeDeniedError.solution_" + code));
        _code = code;
    }

    public int getCode() {
        return _code;
    }

    private final int _code;

    private static final long serialVersionUID = 1L;
}
