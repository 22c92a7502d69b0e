package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.repository.RepositoryItemReference;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * Holds a message body as a byte array plus a length that may be shorter than the array. It also
 * keeps derived caches (content buffer, text, field map), and every change to the data discards
 * them through dataUpdated().
 */
public class MessageBody implements Serializable, Cloneable {

	public MessageBody(byte[] b) {
		this.setBytes(b);
	}
	
	public MessageBody(byte[] b, int len) {
		this.setBytes(b, len);
	}

	/** Resets the content of the message. */
	public void clear() {
		_length = 0;
		dataUpdated();
	}
	
	/**
	 * Returns the byte array without making a copy. This may return null if no bytes have 
	 * been read.
	 */
	public byte[] peekBytes() {
		return getData();
	}

	/**
	 * Returns the number of bytes in the message body. Normally this will be equal to 
	 * <code>peekBytes().length</code> but it is possible that the length is less than 
	 * this if cached data was preserved.
	 */
	public int getLength() {
		return _length;
	}
	
	/** Sets the array and resets the length. All caches are cleared. */
	public void setBytes(byte[] b) {
		_data_reference = new RepositoryItemReference<byte[]>(b);
		_length = (b == null) ? 0 : b.length;
		dataUpdated();
	}
	
	/**
	 * Sets the array and the given length. All caches are cleared.
	 */
	public void setBytes(byte[] b, int len) {
		_data_reference = new RepositoryItemReference<byte[]>(b);
		_length = len;
		dataUpdated();
	}
	
	/**
	 * Makes a copy of this MessageBody, including its saved content.
	 */
	@Override
	public Object clone() {
		byte[] datacopy = null;
		// Only the first _length bytes are copied, so the clone's array length equals its length.
		if ( getData() != null )
			datacopy = ByteArrayUtils.copy(getData(), _length);
		MessageBody message = new MessageBody(datacopy, _length);
		// The saved buffer is copied so the clone does not share it. setSavedContent clears the
		// clone's bytes, leaving it with no array and length 0, the same state the source had
		// after saving.
		if ( _saved_content != null )
			message.setSavedContent(new ByteArrayBuffer(_saved_content.getByteArrayCopy()));
		return message;
	}

	/**
	 * Saves the content of this message without saving the byte array. This sets the 
	 * message length to 0, clears the byte array and stores the specified object in 
	 * its place, preventing it from being garbage collected (see getContent()).
	 */
	void setSavedContent(ByteArrayBuffer content) {
		// This must run first: its dataUpdated() nulls _saved_content and _content_cache, so
		// reversing the order would discard the new content at once.
		setBytes(null, 0);
		_saved_content = content;
		// The strong _saved_content field keeps the buffer reachable even when a soft reference is
		// later stored in _content_cache.
		_content_cache = content;
	}
	
	/**
	 * Returns the text content that was previously stored with setTextContent().
	 * @see #setTextContent(String)
	 */
	public String peekTextContent() {
		String s = null;
		// The cache is a soft reference, so a null result means the string was never set or was
		// reclaimed, not that the text is empty.
		if ( _text_content_cache != null ) {
			s = _text_content_cache.get();
			if ( s == null ) {
				_text_content_cache = null; // don't waste this object
			}
		}
		return s;
	}
	
	/**
	 * Stores the given string in a cache to be retrieved later by calling peekTextContent(). This
	 * may be called with the same value that was returned by peekTextContent() to maintain
	 * an increment in the reference count.
	 * @see #peekTextContent() 
	 */
	public void setTextContent(String s) {
		if ( s == null ) {
			_text_content_cache = null;
		}
		else {
			_text_content_cache = new SoftReference<String>(s);
		}
	}
	
	/**
	 * Returns the parsed field map that was previously stored with setFieldMap().
	 * @see #setFieldMap(BodyFieldMap)
	 */
	public BodyFieldMap peekFieldMap() {
		BodyFieldMap map = null;
		if ( _field_map_cache != null ) {
			map = _field_map_cache.get();
			if ( map == null ) {
				_field_map_cache = null; // don't waste this object
			}
		}
		return map;
	}
	
	/**
	 * Stores the given field map in a cache to be retrieved later by calling peekFieldMap(). This
	 * may be called with the same value that was returned by peekFieldMap() to maintain
	 * an increment in the reference count.
	 * @see #peekFieldMap() 
	 */
	public void setFieldMap(BodyFieldMap map) {
		if ( map == null ) {
			_field_map_cache = null;
		}
		else {
			_field_map_cache = new SoftReference<BodyFieldMap>(map);
		}
	}
	
	/** Returns the content cache object from setContentCache() or null if no cache is set. */
	ByteArrayBuffer getContent() {
		Object o = _content_cache;
		// _content_cache holds either the buffer itself or a Reference to it.
		if ( o instanceof Reference ) {
			o = ((Reference) o).get();
			if ( o == null ) {
				_content_cache = null; // this will never get used so let's not waste the object
			}
		}
		return (ByteArrayBuffer) o;
	}
	
	/** 
	 * Stores the content for later retrieval. This may be called with the same value 
	 * that was returned by getContent() to maintain an increment in the reference 
	 * count.
	 */
	void setContentCache(Object content) {
		Object core_content = content;
		// A Reference is unwrapped only to check its type. The reference itself is what gets
		// stored, so it stays soft. A cleared reference passes as null.
		if ( core_content instanceof Reference ) {
			core_content = ((Reference) core_content).get();
		}
		if ( core_content == null || core_content instanceof ByteArrayBuffer ) {
			_content_cache = content;
		}
		else {
			throw new IllegalArgumentException("Attempted to set content cache with type "+core_content.getClass());
		}
	}
	
	@Override
	public String toString() {
		byte[] data = getData();
		return (data == null) ? "" : new String(data, 0, _length);
	}
	
	// this is called when the data changes. it will reset any caches.
	public void dataUpdated() {
		_content_cache = null;
		_saved_content = null;
		_text_content_cache = null;
		_field_map_cache = null;
	}
	
	/** Restores the content cache from the saved content (see getContent()). */
	private void readObject(ObjectInputStream in) 
	throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// _content_cache is transient and comes back null, so it is rebuilt from the serialized
		// _saved_content.
		_content_cache = _saved_content;
		
        // convert the _data field into _data_reference
        if ( _data_reference == null && _data != null ) {
            _data_reference = new RepositoryItemReference<byte[]>(_data);
            _data = null;
        }
	}
	
	private byte[] getData() {
		// Deserialization can leave the reference null.
		if ( _data_reference == null )
			return null;
		return _data_reference.getItem();
	}
	
	
	// replaced by _data_reference; converted in readObject
	@Deprecated
	protected byte[] _data = null;
	
	protected RepositoryItemReference<byte[]> _data_reference = new RepositoryItemReference<byte[]>(null);

	protected int _length = -1;
	
	/** This object is set to the content cache when the body is saved to disk */
	private ByteArrayBuffer _saved_content = null;
	
	/** This is a ByteArrayBuffer or a soft reference to a ByteArrayBuffer. */
	private transient Object _content_cache = null;
	
	private transient Reference<String> _text_content_cache = null;
	
	private transient Reference<BodyFieldMap> _field_map_cache = null;
	

	/** For serialization compatability */
	private static final long serialVersionUID = -4981693506873482594L;
	
}
