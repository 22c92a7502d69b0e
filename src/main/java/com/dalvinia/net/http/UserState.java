package com.dalvinia.net.http;

import com.aldelix.net.CookieJar;
import com.aldelix.param.MissingVariableError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.URLDecoder;
import com.aldelix.util.URLEncoder;
import com.dalvinia.filing.FileContentProvider;
import com.dalvinia.net.encoding.IChainedDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.MultiStageBufferedVariableDecoder;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Per-user variables and cookie jar. Entries are only ever cleared, never removed, so every name
 * assigned once stays in the map.
 */
public class UserState
{
	
	/** A single variable which can be stored in the UserState. */
	public static final class UserVariable {
		
		private byte[] _captured_value;
		private Transform _transform;
		
		UserVariable() {}
		
		/** Transform may be null if no transform was applied to the variable value. */
		public void setValue(byte[] value, Transform transform) {
			// Null is rejected because null is what marks a variable as cleared.
			if ( value == null )
				throw new NullPointerException();
			_captured_value = value;
			_transform = transform;
		}
		
		public void clear() {
			_captured_value = null;
			_transform = null;
		}
		
		void copyFrom(UserVariable uv) {
			_captured_value = uv._captured_value;
			_transform = uv._transform;
		}
		
		public boolean isCleared() {
			if ( _captured_value == null )
				return true;
			return false;
		}
		
		/** May return null if no value was assigned or the variable has been cleared. */
		public byte[] getCapturedValue() {
			return _captured_value;
		}
		
		/** May return null if no transform was applied or the variable has been cleared. */
		public Transform getAppliedTransform() {
			return _transform;
		}
		
		@Override
		public String toString() {
			if ( _captured_value == null )
				return "[empty]";
			String str = new String(_captured_value);
			if ( _transform != null ) {
				str = "[transform " + _transform + ']' + str;
			}
			return str;
		}
		
	}
	

	public UserState() {
		this(new HashMap<String, UserVariable>());
    }

	
	private UserState(Map<String, UserVariable> varmap) {
		_variables = varmap;
	}
	
	
	/** 
	 * Creates a UserState object which has no variables and will not allow new variables to be
	 * created. Attempts to call setVariable() will fail with an UnsupportedOperationException
	 * and getVariable() will always fail.
	 */
	public static UserState createUnextractableState() {
		// The empty map throws UnsupportedOperationException on put, which makes createVariable
		// fail. Its get returns null, so findVariable always throws MissingVariableError.
		return new UserState(Collections.<String,UserVariable>emptyMap());
	}
	
	
	/** Clears all variables and reinitializes the cookie jar of this user. */
	public void reset() {
		// it's easier just to clear all of the map values rather than throwing a new one in
		Iterator<UserVariable> i = _variables.values().iterator();
		// Clearing values rather than swapping in a new map keeps the final map, works on the
		// immutable empty map, and keeps names in getUserVariableNames().
		while ( i.hasNext() ) {
			i.next().clear();
		}
		_cookies.init();
	}

	
	/** 
	 * Finds the variable's with specified name or throws an exception if no 
	 * such variable exists.
	 */
	public UserVariable findVariable(String name) throws MissingVariableError {
		UserVariable value = _variables.get(name);
		// A cleared entry is treated exactly like a missing one.
		if ( value == null || value.isCleared() ) {
			throw new MissingVariableError(name);
		}
		return value;
	}
	
	
	/** Copies a variable */
	public void copyVariable(String source, String target) throws MissingVariableError {
		// The source is looked up first, so a missing source throws even when target equals
		// source.
		UserVariable srcvar = findVariable(source);
		if ( source.equals(target) )
			return;
		UserVariable uv = createVariable(target);
		// copyFrom shares the source's byte array; the bytes are not copied.
		uv.copyFrom(srcvar);
	}
	
	/** Clears the specified variable and sets it to an empty state. */
	public void clearVariable(String name) {
		// An unknown name is ignored and no entry is created for it.
		UserVariable value = _variables.get(name);
		if ( value != null ) {
			value.clear();
		}
	}
	
	private UserVariable createVariable(String name) {
		UserVariable uv = _variables.get(name);
		if ( uv == null ) {
			uv = new UserVariable();
			_variables.put(name, uv);
		}
		return uv;
	}
	
	
	/** 
	 * Retrieves the value with the specified name (or throws an exception if no 
	 * such value has been captured). 
	 */
	public byte[] getVariable(String name) throws MissingVariableError {
		return findVariable(name).getCapturedValue();
	}

	
	/**
	 * Returns an unencoded version of the variable. If a transform was correctly applied to this
	 * variable earlier, an attempt is made to undo that transform. If no transform was applied
	 * or strange behavior was detected, the variable is decoded and the transform is (possibly)
	 * reapplied to the variable (as far as we can tell, it was transformed correctly).
	 * @deprecated use Transform.decode using the original value returned earlier from getVariable
	 */
	@Deprecated
	public byte[] getDecodedVariable(String name) throws MissingVariableError {
		UserVariable var = findVariable(name);
		Transform transform = var.getAppliedTransform();
		byte[] bts = var.getCapturedValue();
		// With a URLDecoder transform the stored bytes are already decoded.
		if ( transform instanceof URLDecoder )
			return bts;
		if ( transform != null && ! (transform instanceof URLEncoder) )
			Debug.log.out("UserState.getDecodedVariable - unexpected transform used to store variable "+name+": "+transform);
		try {
			return URLDecoder.decode(bts);
		}
		catch ( TransformationException te ) {
			if ( transform != null ) {
				Debug.log.out("UserState.getDecodedVariable - unable to decode pre-transformed variable "+name, te);
			}
			else {
				// An untransformed value that fails to decode is tagged as URLDecoder-transformed,
				// so later calls return it directly without retrying.
				var.setValue(bts, URLDecoder.INSTANCE);
			}
			return bts;
		}
	}
	
	/**
	 * Returns the encoded version of the variable. If a transform was applied to this variable,
	 * we attempt to detect that transform. If we can detect the type of transform used and it
	 * is URL decoding, the apparent encoding from the original transformation is used. If 
	 * anything goes wrong, or if no transformation is applied, the captured value is URL 
	 * encoded and returned.
	 * @deprecated use UserState.setVariable to store the raw value, which can be encoded at a later
	 * stage based on context
	 */
	@Deprecated
	public byte[] getEncodedVariable(String name) throws MissingVariableError {
		UserVariable var = findVariable(name);
		Transform transform = var.getAppliedTransform();
		if ( transform instanceof URLEncoder )
			return var.getCapturedValue();
		if ( transform != null && !(transform instanceof URLDecoder) )
			Debug.log.out("UserState.getEncodedVariable - unexpected transform used to store variable "+name+": "+transform);
		// Reached with no transform, a URLDecoder transform or an unexpected one. The stored bytes
		// are then form-URL-encoded.
		return URLEncoder.FORM_URL_ENCODER.toEncodedForm(var.getCapturedValue());
	}
	
	
	/** Stores the raw (unencoded) form of a byte array as a named variable. */
	public void setVariable(String name, byte[] value) {
		createVariable(name).setValue(value, null);
	}
	
	
	/**
	 * Sets the value. Note that the value's encoding should be URL encoded, but 
	 * may be stored in a decoded version which will allow the value to be reencoded
	 * later.
	 * @deprecated use setVariable to store raw decoded value, which can be encoded later
	 */
	@Deprecated
	public void setUrlSegment(String name, byte[] value) {
		// note that it may have been pre-decoded to aid in detecting the original encoding later
		UserVariable var = createVariable(name);
		Transform transform = null;
		try {
			// If decoding throws, the raw value is stored and the transform stays null.
			value = URLDecoder.decode(value);
			transform = URLDecoder.INSTANCE; // we decoded it, so let's claim URLDecoder was used
		}
		catch ( Exception e ) {}
		var.setValue(value, transform);
	}

	
	public void captureVariable (String var_name, byte[] content, int offset, int length, IVariableDecoder extractor) {
		byte[] captured = extractor.capture(content, offset, length);
		UserVariable var = createVariable(var_name);
		var.setValue(captured, findAutomaticTransform(extractor));
	}
	
	private static Transform findAutomaticTransform(IVariableDecoder decoder) {
		// A decoder that is itself a Transform wins. A chained decoder is followed through its sub
		// decoder. Multi-stage decoders are searched depth first in order, and the first Transform
		// found is returned. Anything else ends the search with null.
		while ( decoder != null ) {
			if ( decoder instanceof Transform )
				return (Transform) decoder;
			// check sub decoders
			if ( decoder instanceof IChainedDecoder ) {
				decoder = ((IChainedDecoder) decoder).getSubDecoder();
				continue;
			}
			if ( decoder instanceof MultiStageBufferedVariableDecoder ) {
				MultiStageBufferedVariableDecoder multi = (MultiStageBufferedVariableDecoder) decoder;
				// see if any sub decoder is a transform
				for ( IVariableDecoder d : multi.getDecoders() ) {
					Transform t = findAutomaticTransform(d);
					if ( t != null )
						return t;
				}
			}
			// found nothing last time, probably won't find anything again
			decoder = null;
		}
		return null;
	}
	
	
	/**
	 * Sets the variable using the specified decoder and returns "cache" for reuse, or null
	 * if the byte array of the cache buffer was taken as the variable value.
	 */
	public ByteBuffer captureVariable (String var_name, CharBuffer content, CharsetEncoder encoder, ByteBuffer cache, IVariableDecoder extractor)
	throws CharacterCodingException {
		// decode the capture but don't worry about transforms...
		CharSequence decoded = extractor.toDecodedForm(content);
		// An existing CharBuffer is reused as is; any other sequence is wrapped.
		if ( decoded instanceof CharBuffer )
			content = (CharBuffer) decoded;
		else
			content = CharBuffer.wrap(decoded);
		cache = encode(encoder, content, cache);
		// take out the value
		byte[] value = null;
		if ( ! cache.hasRemaining() ) {
			// An empty result uses the shared EMPTY_DATA array instead of allocating.
			value = ByteArrayUtils.EMPTY_DATA;
		}
		else {
			// The backing array is taken without a copy only when the bytes fill it exactly from
			// index 0. For example, with capacity 16 and limit 16 the array is taken and null is
			// returned. With limit 10, 10 bytes are copied and the cache is returned for reuse.
			if ( cache.hasArray() && cache.arrayOffset() == 0 && cache.position() == 0 ) {
				value = cache.array();
				if ( cache.limit() == value.length ) {
					cache = null; // invalidate the buffer since we're stealing its byte array
				}
				else {
					value = null;
				}
			}
			if ( value == null ) {
				value = new byte[cache.remaining()];
				cache.get(value);
			}
		}
		UserVariable var = createVariable(var_name);
		var.setValue(value, findAutomaticTransform(extractor));
		return cache;
	}
	
	private static ByteBuffer encode(CharsetEncoder encoder, CharBuffer content, ByteBuffer bb) throws CharacterCodingException {
		if (bb != null) {
			// clear() resets position and limit; earlier bytes are overwritten.
			bb.clear();
		} else {
			// averageBytesPerChar is truncated before multiplying: 1.1 gives 1, so 20 chars start
			// with 20 bytes. An average below 1 gives capacity 0, which adjustForResult then
			// grows.
			bb = ByteBuffer.allocate((int)encoder.averageBytesPerChar() * content.remaining());
		}
		try {
			CoderResult cresult;
			// endOfInput is true, so this loops until all input is consumed, growing the buffer on
			// each overflow.
			while (! (cresult = encoder.encode(content, bb, true)).isUnderflow()) {
				bb = adjustForResult(bb, cresult, encoder, content);
			}
			// flush can also overflow when it writes trailing bytes, so it gets the same growth
			// loop.
			while (! (cresult = encoder.flush(bb)).isUnderflow()) {
				bb = adjustForResult(bb, cresult, encoder, content);
			}
		} finally {
			// Resetting in finally leaves the encoder reusable even after a coding exception.
			encoder.reset();
		}
		// complete the operation
		bb.flip();
		return bb;
	}
	
	
	private static ByteBuffer adjustForResult (ByteBuffer bb, CoderResult result, CharsetEncoder encoder, CharBuffer content) throws CharacterCodingException {
		// Any result other than overflow (malformed or unmappable input) is thrown as a
		// CharacterCodingException.
		if (!result.isOverflow()) {
			result.throwException();
		}
		// flip makes the bytes written so far readable, so put copies them into the larger buffer.
		bb.flip();
		// New capacity is the old capacity plus an estimate for the remaining chars, at least 1.
		// For example, capacity 20 with 5 chars left at an average of 1 gives 25.
		ByteBuffer bigger = ByteBuffer.allocate(bb.capacity() + Math.max((int) encoder.averageBytesPerChar() * content.remaining(), 1));
		bigger.put(bb);
		return bigger;
	}
	
	
	public ParameterProvider getParameterProvider() {
		return _param_provider;
	}

	public void setParameterProvider(ParameterProvider param_provider) {
		_param_provider = param_provider;
	}

	public void setFileContentProvider(FileContentProvider fcp) {
		_file_content_provider = fcp;
	}
	
	public FileContentProvider getFileContentProvider() {
		return _file_content_provider;
	}
	
	/**
	 * Prints out a readable-report of the state
	 * @return the readable string
	 */
	public String report() {
		StringBuilder buf = new StringBuilder();
		Iterator<Map.Entry<String, UserVariable>> i = _variables.entrySet().iterator();
		Map.Entry<String, UserVariable> entry;
		while ( i.hasNext() ) {
			entry = i.next();
			buf.append(entry.getKey());
			buf.append('=');
			buf.append(entry.getValue());
			// The newline goes only between entries, never after the last.
			if ( i.hasNext() )
				buf.append('\n');
		}
		return buf.toString();
	}
	
	/**
	 * @return <code>true</code> if no variables have been captured (or all have been cleared)
	 */
	public boolean isEmpty() {
		Iterator<UserVariable> i = _variables.values().iterator();
		while ( i.hasNext() ) {
			if ( ! i.next().isCleared() )
				return false;
		}
		return true;
	}
	
	/** Returns the names of the variables that have ever been assigned. */
	public Collection<String> getUserVariableNames() {
		// This is the live key set, and it includes names whose values have been cleared.
		return _variables.keySet();
	}
	
	public CookieJar getCookieJar() {
		return _cookies;
	}
	
	private ParameterProvider _param_provider = null;
	
	private FileContentProvider _file_content_provider = null;
	
	private final Map<String, UserVariable> _variables;
	
	protected CookieJar _cookies = new CookieJar();
	
}
