package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpResponse;

import java.util.Arrays;

/**
 * Identifies a search for a field name in one response: the response (by identity) and the
 * name.
 */
public final class MatchSignature
{
	public MatchSignature(HttpResponse response, byte[] name)
	{
		_response = response;
		_name = name == null ? new byte[0] : name.clone();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof MatchSignature))
			return false;
		MatchSignature other = (MatchSignature) obj;
		return _response == other._response && Arrays.equals(_name, other._name);
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(_response) * 31 + Arrays.hashCode(_name);
	}

	private final HttpResponse _response;
	private final byte[] _name;
}
