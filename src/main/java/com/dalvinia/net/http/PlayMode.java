package com.dalvinia.net.http;

/**
 * How a virtual user moves through its testcase: when it pauses, whether it starts the testcase
 * again after the end and whether it may repeat the business-case loop.
 */
public enum PlayMode
{
    /** Repeat the testcase until stopped (load tests). */
    FOREVER(0, true, false),
    /** Play the testcase once, the default of an interactive replay. */
    DEFAULT_MODE_REPLAY_INTERACTIVE(1, false, false),
    /** Pause after each page. */
    SINGLE_PAGE(2, false, true),
    /** Pause after each URL. */
    SINGLE_URL(3, false, true),
    /** Finish the current testcase without starting another, leaving loops that never end. */
    TESTCASE_BREAK_UNTERMINATED_LOOP(-1, false, false);

    PlayMode(int old_mode, boolean restart, boolean step)
    {
        _old_mode = old_mode;
        _restart = restart;
        _step = step;
    }

    /**
     * Tests whether the testcase starts again after its last page.
     */
    public boolean allowTestcaseRestart()
    {
        return _restart;
    }

    /**
     * Tests whether the user may run the business-case loop again. Outside {@link #FOREVER}, only
     * a loop that ends on its own is repeated.
     */
    public boolean allowTestcaseLooping(boolean self_terminating_loop)
    {
        if (this == FOREVER)
            return true;
        return self_terminating_loop;
    }

    /**
     * Tests whether the user pauses by itself, page by page or URL by URL.
     */
    public boolean isStepControl()
    {
        return _step;
    }

    /**
     * Returns the number of this mode in the integer form used by older engines.
     *
     * @throws UnsupportedOperationException if older engines have no such mode
     */
    public int getOldPlayMode()
    {
        if (_old_mode < 0)
            throw new UnsupportedOperationException("no legacy equivalent for play mode " + name());
        return _old_mode;
    }

    /**
     * Returns the mode for the integer form used by older engines.
     *
     * @throws IllegalArgumentException for an unknown number
     */
    public static PlayMode upgradePlayMode(int old_mode)
    {
        for (PlayMode mode : values())
        {
            if (mode._old_mode >= 0 && mode._old_mode == old_mode)
                return mode;
        }
        throw new IllegalArgumentException("unknown play mode " + old_mode);
    }

    private final int _old_mode;
    private final boolean _restart;
    private final boolean _step;
}
