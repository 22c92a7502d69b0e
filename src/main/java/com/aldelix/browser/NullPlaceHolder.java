package com.aldelix.browser;

import java.io.Serializable;

/**
 * A key that equals only itself. A preferences file is held as an ordered list of name/value
 * pairs; lines that are not preferences are kept under such keys so they are written back
 * unchanged, each under a key of its own.
 */
public final class NullPlaceHolder implements Serializable {
    public NullPlaceHolder() {
    }

    @Override
    public String toString() {
        return "";
    }

    private static final long serialVersionUID = 1L;
}
