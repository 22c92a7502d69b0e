package com.dalvinia.privilege;

/**
 * Told by {@link ApplicationMode#notifyNewMode()} when the licensed mode may have changed.
 */
public interface ApplicationModeListener {

    /**
     * @param mode the best licensed mode at the time of the notification
     */
    void modeChanged(ApplicationMode.Mode mode);
}
