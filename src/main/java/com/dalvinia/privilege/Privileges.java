package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;

/**
 * Names of the privileges a licence can grant, and their descriptions for the user.
 */
public final class Privileges {

    private Privileges() {
    }

    /**
     * @return the text "Privileges.&lt;name&gt;" of the text table, or the name itself when the
     *         table has no such text
     */
    public static String getPrivilegeDescription(String name) {
        String key = "Privileges." + name;
        if (TextFactory.isTextExists(key)) {
            return TextFactory.getText(key);
        }
        return name;
    }
}
