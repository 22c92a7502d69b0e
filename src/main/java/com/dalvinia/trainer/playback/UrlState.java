package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.HttpTransaction;

/**
 * The playback state of one URL (transaction) of the page a virtual user is playing: whether it
 * was started and completed, and its timings and size.
 */
public class UrlState
{
	UrlState(int index)
	{
		_index = index;
	}

	/**
	 * Clears the state, so the URL is played again.
	 */
	void reset()
	{
		_txn = null;
		_handler = null;
		_started = false;
		_complete = false;
		_complete_hit = false;
		_start_NT = 0;
		_first_byte_NT = 0;
		_stop_NT = 0;
		_bytes = 0;
		_can_executed = false;
		_can_NT = 0;
	}

	void start(HttpTransaction txn, Object handler, long start_NT)
	{
		reset();
		_txn = txn;
		_handler = handler;
		_started = true;
		_start_NT = start_NT;
	}

	void firstByte(long time_NT)
	{
		if (_first_byte_NT == 0)
			_first_byte_NT = time_NT;
	}

	/**
	 * The first exchange of the transaction was a challenge, and the request was sent again.
	 */
	void restartedForCAN(long time_NT)
	{
		_can_executed = true;
		_can_NT = time_NT - _start_NT;
		_first_byte_NT = 0;
	}

	void finish(long stop_NT, long bytes, boolean complete_hit)
	{
		_stop_NT = stop_NT;
		_bytes = bytes;
		_complete_hit = complete_hit;
		_complete = true;
	}

	public int getIndex()
	{
		return _index;
	}

	public HttpTransaction getTransaction()
	{
		return _txn;
	}

	public Object getHandler()
	{
		return _handler;
	}

	public boolean isStarted()
	{
		return _started;
	}

	public boolean isComplete()
	{
		return _complete;
	}

	void setComplete(boolean complete)
	{
		_complete = complete;
	}

	/**
	 * Tests whether the response arrived in full.
	 */
	public boolean isCompleteHit()
	{
		return _complete_hit;
	}

	public long getNanoTimeAtStart()
	{
		return _start_NT;
	}

	public long getNanoTimeAtStop()
	{
		return _stop_NT;
	}

	/**
	 * Returns the time from the start until the response was complete (ms).
	 */
	public int getDurationMs()
	{
		return (int) ((_stop_NT - _start_NT) / 1000000L);
	}

	/**
	 * Returns the time from the start until the first byte of the response (ms).
	 */
	public int getTTFBMs()
	{
		long first = _first_byte_NT == 0 ? _stop_NT : _first_byte_NT;
		return (int) ((first - _start_NT) / 1000000L);
	}

	public long getBytesTransfered()
	{
		return _bytes;
	}

	public boolean isCANTransactionExecuted()
	{
		return _can_executed;
	}

	/**
	 * Returns the time the challenge exchange took (ms).
	 */
	public int getCANDuration()
	{
		return (int) (_can_NT / 1000000L);
	}

	@Override
	public String toString()
	{
		return "url " + _index + (_started ? " started" : "") + (_complete ? " complete" : "")
				+ (_txn == null ? "" : " " + _txn.getRequest().getRequestLine());
	}

	private final int _index;
	private HttpTransaction _txn;
	private Object _handler;
	private boolean _started;
	private boolean _complete;
	private boolean _complete_hit;
	private long _start_NT;
	private long _first_byte_NT;
	private long _stop_NT;
	private long _bytes;
	private boolean _can_executed;
	private long _can_NT;
}
