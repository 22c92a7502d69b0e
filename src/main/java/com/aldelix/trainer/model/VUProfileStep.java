package com.aldelix.trainer.model;

import com.dalvinia.util.Duration;

/**
 * An older user ramp: start with a number of users, add users every period (spread over the
 * increase duration), optionally up to a limit.
 */
@Deprecated
public class VUProfileStep extends VUProfile
{
	public VUProfileStep()
	{
		SystemProperties props = SystemProperties.getInstance();
		_start_users = props.getPlaybackStartUsers();
		_increase_users = props.getPlaybackIncrementUsers();
		_increase_active = props.getPlaybackIncrementActive();
		_increase_period = props.getPlaybackIncrementPeriod();
		_increase_duration = props.getPlaybackIncrementDuration();
		_limit_active = props.getPlaybackLimitActive();
	}

	public int getStartUsers()
	{
		return _start_users;
	}

	public int getIncreaseUsers()
	{
		return _increase_users;
	}

	public boolean getIncreaseActive()
	{
		return _increase_active;
	}

	/**
	 * The time between increases.
	 */
	public Duration getIncreasePeriod()
	{
		return _increase_period;
	}

	/**
	 * The time over which the users of one increase are started.
	 */
	public Duration getIncreaseDuration()
	{
		return _increase_duration;
	}

	public boolean getLimitActive()
	{
		return _limit_active;
	}

	public int getLimitUsers()
	{
		return _limit_users;
	}

	public void setLimitUsers(int users)
	{
		_limit_users = users;
	}

	private int _start_users;
	private int _increase_users;
	private boolean _increase_active;
	private Duration _increase_period;
	private Duration _increase_duration;
	private boolean _limit_active;
	private int _limit_users;
	private static final long serialVersionUID = 1L;
}
