package com.dalvinia.cloud.abstraction;

import java.time.Instant;

/**
 * Whether the engine software on a cloud machine answers, as last observed.
 */
public final class EngineReadiness
{
	/**
	 * The outcome of the last readiness check.
	 */
	public enum ReadinessState
	{
		/** No answer is known yet. */
		PROBING,
		/** The engine answered. */
		READY,
		/** The engine did not answer in time. */
		TIMED_OUT,
		/** The check failed with an error. */
		FAILED
	}

	public EngineReadiness(ReadinessState state, String last_error, Instant timestamp)
	{
		if(state == null)
			throw new NullPointerException("state");
		_state = state;
		_last_error = last_error;
		_timestamp = timestamp;
	}

	public ReadinessState getState()
	{
		return _state;
	}

	/**
	 * @return The error of the last check, or null.
	 */
	public String getLastError()
	{
		return _last_error;
	}

	public Instant getTimestamp()
	{
		return _timestamp;
	}

	@Override
	public String toString()
	{
		return _last_error == null ? _state.toString() : _state + ": " + _last_error;
	}

	private final ReadinessState _state;
	private final String _last_error;
	private final Instant _timestamp;
}
