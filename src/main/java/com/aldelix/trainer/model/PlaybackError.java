/*
 * Records an error raised during playback, linked by a metric set id to the HTTP transaction in a
 * LoadtestResult, optionally with the captured request, response and transaction chain. getURL and
 * getTxnTitle look the transaction up in a result on each call instead of storing it.
 * Serialization uses an explicit field list: readObject and writeObject read and write those named
 * fields, and a legacy exception field is only read and passed to setException.
 */
package com.aldelix.trainer.model;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;

public class PlaybackError extends com.aldelix.util.Error {

    public PlaybackError( long time, String strError, int metric_set_id ) {
        super( time, strError );
        _metric_set_id = metric_set_id;
    }

    /**
     * Returns the full url requested, or a placeholder text if the transaction
     * can no longer be found in the result.
     */
    public String getURL( LoadtestResult result ) {
        // A missing transaction yields localized placeholder text instead of null.
        HttpTransaction txn = result.findTransaction(_metric_set_id);
        if (txn == null) {
            return TextFactory.getText("PlaybackError.deleted_url");
        }
        return txn.getRequest().getFullURL( txn.isSecure() );
    }

    /**
     * Returns the title of this transaction.
     * @return Title Description of transaction.
     */
    public String getTxnTitle(LoadtestResult result) {
        // Returns "" when the transaction is gone, but null when the transaction exists and its
        // testcase does not.
        HttpTransaction txn = result.findTransaction(_metric_set_id);
        if (txn == null)
            return "";
        HTTPTestCase testcase = result.getTestcase(_metric_set_id);
        if ( testcase == null)
            return null;
        return testcase.getTitle(txn);
    }

	public boolean hasDetailedPageInformation() {
		// True when either the request or the response is held.
		if ( getRequest() == null && getResponse() == null )
			return false;
		return true;
	}

	/**
	 * Drops the captured request and response; the transaction chain and metric set id are kept.
	 */
	public void clearDetailedPageInformation() {
		_req = null;
		_resp = null;
	}

    public HttpResponse getResponse() {
        return _resp;
    }

    public void setResponse( HttpResponse r ) {
        _resp = r;
    }

    public HttpRequest getRequest() {
        return _req;
    }

    public void setRequest( HttpRequest req ) {
        _req = req;
    }

    public HttpTransaction[] getTransactionChain() {
        return _transaction_chain;
    }

    public void setTransactionChain( HttpTransaction... txns ) {
    	_transaction_chain = txns;
    }

    public void setMetricSetId( int id  ) {
        _metric_set_id = id;
    }

    public int getMetricSetId() {
        return _metric_set_id;
    }

	/**
	 * Superclass equality is checked first; beyond that only the metric set id and whether a
	 * request and a response are present are compared, not their contents.
	 */
	public boolean equals( Object o ) {
		if( !super.equals( o ) )
			return false;
		try {
			PlaybackError that = (PlaybackError)o;

			if ( _metric_set_id != that._metric_set_id )
				return false;

			// if one has req and other doesn't, or one has resp and other doesn't, then they're not equal.
			if ( (this.getRequest()  != null) != (that.getRequest()  != null) )
				return false;
			if ( (this.getResponse() != null) != (that.getResponse() != null) )
				return false;

		} catch( ClassCastException cce ) {
			return false;
		}
		return true;
	}

	/**
	 * Combines the superclass hash with the metric set id.
	 */
	public int hashCode() {
		// Matches equals: equal errors share the superclass hash and the metric set id.
		return super.hashCode() ^ _metric_set_id;
	}


    private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField getter = stream.readFields();
        _resp = (HttpResponse)getter.get( CAPTURED_RESPONSE, null );
        _req = (HttpRequest)getter.get( CAPTURED_REQUEST, null );
        // Streams without this field give METRIC_SET_ID_UNKNOWN (-1), not the field's initial 0.
        _metric_set_id = getter.get( METRIC_SET_ID, METRIC_SET_ID_UNKNOWN );
        _transaction_chain = (HttpTransaction[])getter.get( CAPTURED_TRANSACTION_CHAIN, null );
        // older serialized forms stored the exception in a field of this class
        Throwable exception = (Throwable)getter.get(LEGACY_EXCEPTION_FIELD_NAME, null);
        if ( exception != null ) {
            setException( exception );
        }
    }
    
    private void writeObject( ObjectOutputStream stream ) throws IOException {
        ObjectOutputStream.PutField putter = stream.putFields();
        putter.put( CAPTURED_RESPONSE, _resp );
        putter.put( CAPTURED_REQUEST, _req );
        putter.put( METRIC_SET_ID, _metric_set_id );
        putter.put( CAPTURED_TRANSACTION_CHAIN, _transaction_chain );
        stream.writeFields();
    }

    private HttpResponse _resp; 

    private HttpRequest _req;

    private int _metric_set_id = 0;

    private HttpTransaction[] _transaction_chain;
    public static final int METRIC_SET_ID_UNKNOWN = -1;

	private static final long serialVersionUID = -55136005676181406L;
	private static final String CAPTURED_REQUEST = "_req";
	private static final String CAPTURED_RESPONSE = "_resp";
	private static final String CAPTURED_TRANSACTION_CHAIN = "_transaction_chain";
	private static final String METRIC_SET_ID = "_metric_set_id";
	private static final String LEGACY_EXCEPTION_FIELD_NAME = "_exception";
	/**
	 * Fixes the serialized form to these names and types independently of the declared fields; the
	 * names must match the constants used in readObject and writeObject.
	 */
	private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[] {
		new ObjectStreamField( CAPTURED_RESPONSE,  HttpResponse.class),
		new ObjectStreamField( CAPTURED_REQUEST, HttpRequest.class),
		new ObjectStreamField( METRIC_SET_ID,      int.class),
		new ObjectStreamField( CAPTURED_TRANSACTION_CHAIN, HttpTransaction[].class ),
		new ObjectStreamField( LEGACY_EXCEPTION_FIELD_NAME, Throwable.class )
	};

}
