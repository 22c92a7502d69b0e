/*
 * Holds an HTTP header block as raw bytes in a ByteArrayBuffer and answers questions about it
 * through a HeaderSetMap of offsets, which getMap parses lazily on first need. The name, value and
 * whole-header getters decode spans of the backing array at those offsets, and the host, port and
 * host-port getters cache what they derive from the Host header. Every change to the bytes goes
 * through dataUpdated, which drops the map and all caches and raises the dirty flag, so the next
 * read parses again. Only the bytes are serialized; the map and caches are transient and rebuilt
 * on demand.
 */
package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.HeaderParser;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.List;

/**. Provides an interface to header sets. A header set is a string of text containing
 * zero or more contiguous Header structures, terminated with a final CRLF.
 */
public final class HeaderSet implements Serializable, Cloneable
{
	public HeaderSet()
	{
		setBytes( null );
	}

	/**. Produces a byte-for-byte representation of the content of the headers.
	 */
	public HeaderSet( Header[] headers )
	{
		// Each header becomes "name: value" plus CRLF, and the block ends with one more CRLF, so
		// an empty array yields just "\r\n"; getBytes uses the platform default charset.
		StringBuffer buffer = new StringBuffer( 500 );
		for( int i = 0;
				i < headers.length;
				i++ )
		{
			Header header = headers[i];
			buffer.append( header.getName());
			buffer.append( ':' );
			buffer.append( ' ' );
			buffer.append( header.getValue());
			buffer.append( "\r\n" );
		}
		/** Terminate the block.
		 */
		buffer.append( "\r\n" );

		this.setBytes( buffer.toString().getBytes());
	}

	/**. Produces a byte-for-byte representation of the content of the headers.
	 */
	public HeaderSet( String[] headers )
	{
		StringBuffer buffer = new StringBuffer( 500 );
		for( int i = 0;
				i < headers.length;
				i++ )
		{
			// Strings are appended as given with no checking; each must already be a whole header
			// line without its own CRLF.
			buffer.append( headers[i] );
			buffer.append( "\r\n" );
		}
		/** Terminate the block.
		 */
		buffer.append( "\r\n" );

		this.setBytes( buffer.toString().getBytes());
	}


	public HeaderSet( byte[] buffer )
	{
		setBytes( buffer );
	}

	public HeaderSet( byte[] buffer, int length )
	{
		setBytes( buffer, length );
	}

	public void clear()
	{
		// Empties the buffer, then drops the map and caches so no stale offsets survive.
		_data.clear();
		dataUpdated();
	}

	public boolean isCleared()
	{
		// A null buffer and a zero-length one both count as cleared; clear() leaves the second
		// case.
		if(( _data == null ) || ( _data.getDataLength() == 0 ))
		{
			return true;
		}
		return false;
	}

	public int getNumberHeaders()
	{
		return getMap().getNumberHeaders();
	}

	public String getHeaderName( int index )
	{
		if( _data == null )
		{
			return null;
		}

		HeaderSetMap map = getMap();
		// The map's offsets index the backing array from peekByteArray, which may be longer than
		// the data; the span is decoded with the platform default charset.
		return (new String( _data.peekByteArray(), map.getHeaderNameIndex( index ), map.getHeaderNameLength( index )));
	}

	public String getHeaderValue( int index )
	{
		if( _data == null )
		{
			return null;
		}
		HeaderSetMap map = getMap();
		return (new String( _data.peekByteArray(), map.getHeaderValueIndex( index ), map.getHeaderValueLength( index )));
	}

	public String getHeader( int index )
	{
		if( _data == null )
		{
			return null;
		}
		HeaderSetMap map = getMap();
		return (new String( _data.peekByteArray(), map.getHeaderStartIndex( index ), map.getHeaderLength( index )));
	}

	public HeaderValueAttributesMap getHeaderValueMap( HeaderID id )
	{
		if( _data == null )
		{
			return null;
		}
		// Only the first occurrence of the ID is used; a missing header gives null rather than an
		// empty map.
		int header = findHeaderByID( id );
		if( header < 0 )
		{
			return null;
		}

		return getHeaderValueMap( header );
	}

	public HeaderValueAttributesMap getHeaderValueMap( int idx )
	{
		HeaderSetMap map = getMap();
		// Builds the attribute map over the value's span of the backing array for header idx.
		return new HeaderValueAttributesMap( _data.peekByteArray(),
			map.getHeaderValueIndex( idx ),
			map.getHeaderValueLength( idx ));
	}

	public int getHeaderValueStart( int index )
	{
		if( _data == null )
		{
			return -1;
		}
		HeaderSetMap map = getMap();
		// The result is an offset into peekBytes(), or -1 only when there is no buffer at all.
		return map.getHeaderValueIndex( index );
	}

	public int getHeaderValueLength( int index )
	{
		if( _data == null )
		{
			return -1;
		}
		HeaderSetMap map = getMap();
		return map.getHeaderValueLength( index );
	}

	public HeaderID getHeaderType( int index )
	{
		if( _data == null )
		{
			// With no buffer every index reports CUSTOM instead of failing.
			return HeaderID.CUSTOM;
		}
		HeaderSetMap map = getMap();
		return map.getHeaderID( index );
	}

	public String getHeaderValueByID( HeaderID id )
	{
		// Returns only the first occurrence; later duplicates are ignored, while
		// getCanonicalHeaderValueByID joins them.
		return getFirstHeaderValueByID( id );
	}

	public String getFirstHeaderValueByID( HeaderID id )
	{
		if( _data == null )
		{
			return null;
		}
		int index = findHeaderByID( id );
		if( index == -1 )
		{
			return null;
		}
		return getHeaderValue( index );
	}

	/**. Gets the value of a header, regardless of how many times it appears in the
	 * header set.
	 */
	public String getCanonicalHeaderValueByID( HeaderID id )
	{
		if( _data == null )
		{
			return null;
		}
		int first_index = findHeaderByID( id );
		if( first_index < 0 )
		{
			return null;
		}
		String first_value = getHeaderValue( first_index );

		// Example: two Accept headers with values "a" and "b" give "a,b"; values are joined with a
		// bare comma, in header order, with no space added.
		int next_index = findHeaderByID( id, first_index );
		if( next_index < 0 )
		{
			return first_value;
		}
		/** First value, a comma and the next value, doubled to leave room for further values.
		 */
		StringBuilder buffer = new StringBuilder(( first_value.length() + 1 + getHeaderValueLength( next_index )) * 2 );
		buffer.append( first_value );
		do
		{
			buffer.append( ',' );
			buffer.append( getHeaderValue( next_index ));
			next_index = findHeaderByID( id, next_index );
		}
		while( next_index >= 0 );

		return buffer.toString();
	}

	public int findHeaderByID( HeaderID id )
	{
		if( _data == null )
		{
			return -1;
		}

		HeaderSetMap map = getMap();
		int num_headers = map.getNumberHeaders();
		for( int i = 0;
				i < num_headers;
				i++ )
		{
			if( map.getHeaderID( i ).equals( id ))
			{
				return i;
			}
		}
		return -1;
	}

	public int findHeaderByID( HeaderID id, int start_index )
	{
		if( _data == null )
		{
			return -1;
		}

		HeaderSetMap map = getMap();
		int num_headers = map.getNumberHeaders();
		// The search starts after start_index, so passing the previous hit walks forward through
		// duplicates, and passing -1 searches from the first header.
		for( int i = start_index + 1;
				i < num_headers;
				i++ )
		{
			if( map.getHeaderID( i ).equals( id ))
			{
				return i;
			}
		}
		return -1;
	}

	/** Builds an array of headers from the raw data stream.
	 */
	public Header[] getHeaders()
	{
		int num_headers = getNumberHeaders();
		Header[] headers = new Header[num_headers];

		copyHeaders( headers );
		return headers;
	}

	/** Gets individual header strings
	 */
	public String[] getHeaderStrings()
	{
		Header[] headers = getHeaders();
		String[] strings = new String[headers.length];

		for( int i = 0;
				i < headers.length;
				i++ )
		{
			strings[i] = headers[i].toString();
		}

		return strings;
	}

	/**. Copies headers into the provided array. The array must be
	 * at least as long as the number of headers.
	 */
	public void copyHeaders( Header[] headers )
	{
		// getNumberHeaders goes through getMap, which fills _map; the loop below reads _map
		// directly and relies on this call coming first.
		int num_headers = getNumberHeaders();
		if( headers.length < num_headers )
		{
			throw new IllegalArgumentException( "Not enough space for the headers!" );
		}

		for( int i = 0;
				i < num_headers;
				i++ )
		{
			HeaderMap map = _map.getMap( i );
			// Each Header is built over the shared backing array and that header's own HeaderMap.
			headers[i] = new Header( _data.peekByteArray(), map );
		}
	}

	public void setHeaderValue( int index, String value )
	{
		HeaderSetMap map = getMap();
		// The new value may differ in length, shifting every later offset, so the map used here is
		// stale afterwards and is dropped through dataUpdated; index refers to the map as it stood
		// before the edit.
		replaceBytes( map.getHeaderValueIndex( index ), map.getHeaderValueLength( index ), value.getBytes());
		dataUpdated();
	}

	private void replaceBytes( int start, int length, byte[] data )
	{
		// Every byte edit ends in dataUpdated so the next read parses the changed bytes.
		_data.replace( start, length, data );
		dataUpdated();
	}

	public void setBytes( byte[] buffer )
	{
		if( buffer == null )
		{
			setBytes( buffer, 0 );
		}
		else
		{
			setBytes( buffer, buffer.length );
		}
	}

	public void setBytes( byte[] buffer, int length )
	{
		if( _data == null )
		{
			// The first call creates the buffer, empty for a null or zero-length input; later
			// calls rewrap the existing ByteArrayBuffer instead.
			if(( buffer == null ) || ( length == 0 ))
			{
				_data = new ByteArrayBuffer();
			}
			else
			{
				_data = new ByteArrayBuffer( buffer, length );
			}
		}
		else
		{
			_data.wrap( buffer, length );
		}

		dataUpdated();
	}

	public void setBytes( byte[] buffer, int length, HeaderSetMap map )
	{
		// setBytes clears _map through dataUpdated, so the supplied map has to be installed
		// afterwards; nothing parses or checks it, so it must describe exactly these bytes.
		setBytes( buffer, length );
		_map = map;
		_is_dirty = true;
	}

	public byte[] peekBytes()
	{
		// Returns the backing array itself, which may run past getLength(); edits made through it
		// must be followed by dataUpdated.
		return _data.peekByteArray();
	}

	public int getLength()
	{
		return _data.getDataLength();
	}

	public static boolean isEqual( HeaderSet set1, HeaderSet set2 )
	{
		if( set1 == null )
		{
			if( set2 == null )
			{
				return true;
			}

			return false;
		}
		else if( set2 == null )
		{
			return false;
		}
		if( set1.getClass() != set2.getClass() )
		{
			return false;
		}
		// Only the first getLength() bytes of each set are compared, so spare capacity in the
		// backing arrays never affects the result.
		return ByteArrayUtils.equals( set1.peekBytes(), 0, set1.getLength(),
			set2.peekBytes(), 0, set2.getLength() );
	}

	@Override
	public String toString()
	{
		if(( _data == null ) || ( _data.getDataLength() == 0 ))
		{
			return "";
		}
		return ( new String( _data.peekByteArray(), 0, _data.getDataLength()));
	}

	static final long serialVersionUID = 385347326458842546L;

	protected ByteArrayBuffer _data = null;

	/*----------------------------------------------------------------------------*/
	/* Data and functionality related to the header set.                          */
	/*----------------------------------------------------------------------------*/

	/**. Caches the host header value.
	 */
	private transient String _host = null;

    private transient String _host_port = null;

    private transient String _host_port_secure = null;

	/**. Caches the byte value of the host header value.
	 */
	private transient byte[] _host_bytes = null;

	/**. Caches the port value of the host header value.
	 */
	private transient int _port = 0;

	/**. Retrieves and caches the host.
	 */
	public String getHost()
	{
		// A null cache means not yet computed, so if the parser returns null the Host header is
		// parsed again on each call.
		if( _host == null )
		{
			_host =
				HostHeaderParser
					.getHost( getHeaderValueByID( HeaderID.HOST ));
		}
		return _host;
	}

	public byte[] getHostBytes()
	{
		if( _host_bytes == null )
		{
			_host_bytes = getHost().getBytes();
		}
		return _host_bytes;
	}

	/**. Retrieves and caches the port.
	 */
	public int getPort()
	{
		// 0 doubles as the not-cached marker, so a parsed port of 0 is recomputed on every call.
		if( _port == 0 )
		{
			_port =
				HostHeaderParser.getPort(
					getHeaderValueByID( HeaderID.HOST ), false );
		}
		return _port;
	}

	public String getHostPort( boolean secure )
	{
	    // Two separate caches are kept because the result depends on the secure flag, and one
	    // cached value cannot serve both.
	    if( secure )
	    {
            if( _host_port_secure == null )
            {
                _host_port_secure =
                    HttpConstants.makeHostPortExplicit( getHeaderValueByID( HeaderID.HOST ), secure);
            }
            return _host_port_secure;
	    }
	    else
	    {
            if( _host_port == null )
            {
                _host_port =
                    HttpConstants.makeHostPortExplicit( getHeaderValueByID( HeaderID.HOST ), secure);
            }
            return _host_port;
	    }
	}

	/**. If the bytes in a request's HeaderSet have been manipulated externally, then
	 * this method must be called on the HeaderSet to invalidate cached values.
	 */
	public void dataUpdated()
	{
		// Dropping _map forces getMap to parse again, and resetting _port to 0 restores its
		// not-cached marker.
		_map = null;
		_host = null;
		_host_bytes = null;
		_host_port = null;
		_host_port_secure = null;
		_port = 0;
		_is_dirty = true;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		// The copy goes through the byte-array constructor instead of super.clone, so the clone
		// starts with empty caches and, because that constructor runs dataUpdated, with the dirty
		// flag set.
		return new HeaderSet( _data.getByteArrayCopy());
	}

	/*-------------------------------------------------------------------------------*/
	/* HeaderSet and HeaderSetMap management.                                        */
	/*-------------------------------------------------------------------------------*/
	private transient HeaderSetMap _map = null;

	public HeaderSetMap getMap()
	{
		if( _map == null )
		{
			try
			{
				HeaderParser parser = new HeaderParser();
				// Exactly the data length is copied into a fresh heap buffer, and flip sets
				// position 0 and limit to that length, so the parser reads only valid bytes and
				// never touches _data.
				ByteBuffer buffer = ByteBuffer.allocate( _data.getDataLength());
				buffer.put( _data.peekByteArray(), 0, _data.getDataLength());
				buffer.flip();

				parser.parseData( buffer );

				_map = parser.peekMap();
			}
			catch( ParsingException e )
			{
				// On failure _map stays null and the parse error goes to the caller; the next call
				// parses again.
				Debug.log.out( "HeaderSet.getMap() - unable to parse HeaderSet!" );
				throw new IllegalStateException( "unable to parse HeaderSet: " + e.getMessage(), e );
			}
		}
		return _map;
	}

	/*----------------------------------------------------------------------------------------*/
	/* Dirty-state management. The HeaderSet will be dirty if the header map changes, as would */
	/* be the case if headers are added or removed.                                           */
	/*----------------------------------------------------------------------------------------*/
	private transient boolean _is_dirty = false;

	/**
	 * True after any constructor, setBytes call or edit, and cleared only by clearDirtyFlag; after
	 * deserialization it starts false, because no constructor runs and the field is transient.
	 */
	public boolean isDirty()
	{
		return _is_dirty;
	}

	public void clearDirtyFlag()
	{
		_is_dirty = false;
	}

	public static HeaderSet createHeaderSet( HeaderSet original, List<Header> headers_to_add, List<Integer> headers_to_remove )
	{
		int num_headers = original.getNumberHeaders();
		// Example: 5 headers, one to add and indices [1, 3] to remove give an array of 4; entries
		// in headers_to_remove must be distinct, in-range indices for the size to match.
		Header[] new_headers = new Header[num_headers + headers_to_add.size() - headers_to_remove.size()];
		Header[] old_headers = original.getHeaders();

		int new_header_index = 0;

		for( int i = 0; i < old_headers.length; i++ )
		{
			// Integer.valueOf boxes the index so List.contains compares it against the listed
			// positions of the original headers.
			if( !headers_to_remove.contains( Integer.valueOf( i )))
			{
				new_headers[ new_header_index++ ] = old_headers[ i ];
			}
		}

		for( Header header: headers_to_add )
		{
			// Added headers go after every kept one, in list order.
			new_headers[ new_header_index++ ] = header;
		}

		// Rebuilding through the Header[] constructor renders every header again as "name: value",
		// so the original spacing is not kept.
		return new HeaderSet( new_headers );
	}
}
