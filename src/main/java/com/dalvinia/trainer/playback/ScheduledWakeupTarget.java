package com.dalvinia.trainer.playback;

/**
 * Woken by a {@link UserIORunner} at a scheduled time, on the runner's thread.
 */
public interface ScheduledWakeupTarget
{
	void wakeup();
}
