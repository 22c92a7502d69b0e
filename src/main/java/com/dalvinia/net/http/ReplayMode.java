package com.dalvinia.net.http;

/**
 * Whether a replay is watched and controlled by a person (a single replay in the controller) or
 * runs on its own (a load test).
 */
public enum ReplayMode
{
    INTERACTIVE,
    UNATTENDED
}
