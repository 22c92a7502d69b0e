package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HeaderValueExtractor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.Utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An assignment from an extracted value referenced by the request and value coming from a
 * user variable.
 *
 */
class HeaderChainAssignment extends UserStateVariableAssignment {			
	/**
	 * transactions must be non-empty. The first one's request header supplies the initial value,
	 * which is null when that request lacks the header.
	 */
	HeaderChainAssignment(HeaderID response_header, HeaderID request_header,
			List<HttpTransaction> transactions, FieldAssignmentHarness harness) {
		_response_header = response_header;
		_transactions = transactions;
		_initial_value = getDependantValue(transactions.get(0), request_header, harness);
	}

	/**
	 * Finds the FieldFacade used to reference the specified header associated with
	 * the source transaction.  It must have been initialized as a name value pair.  
	 * 
	 * @return the value field of the header, or null if the request lacks the header
	 */
	private static FieldFacade getDependantValue(HttpTransaction txn, HeaderID requestheader, FieldAssignmentHarness harness) {
		// The header's index in the request is reused to index the header set children. This
		// relies on both lists having the same order.
		final int headerindex = txn.getRequest().getHeaders().findHeaderByID(requestheader);
		if (headerindex < 0)
			return null;
		final HttpRequestFieldFacade requestfield = harness.getRequestField(txn);
		final HeaderSetFacade requestheaders = requestfield.getHeaderSet();
		final NameValueFieldFacade headerfield = (NameValueFieldFacade) requestheaders.getChildren().get(headerindex);
		return headerfield.getValue();
	}

	@Override
	protected String suggestVariableName(AssignmentContext context) {
		final HttpTransaction firsttxn = _transactions.get(0);
		String url = firsttxn.getRequest().getFullURL(firsttxn.isSecure());
		// The first transaction's full URL is appended to keep variable names distinct per chain.
		return super.suggestVariableName(context) + "_" + url;
	}

	/**
	 * The first transaction gets its own extractor, seeded from the initial value's current
	 * source. Every later transaction shares one prepared extractor.
	 */
	@Override
	public void initalizeSourcePrerequisites(AssignmentContext context) {
		super.initalizeSourcePrerequisites(context);
		
		Iterator<HttpTransaction> transactions =  _transactions.iterator();
		
		DataSource initialsource = null;
		if (_initial_value != null)
			initialsource = _initial_value.getCurrentSource(true);
		
		// the first transaction must copy a value out of the response to use below
		addExtractor(new HeaderValueExtractor(_response_header, this.getVariableName(context), initialsource),
				transactions.next());
				
		if (!transactions.hasNext())
			return;  // we're done.
					
		// pre-initialize once so all extractors use the same data source
		initialsource = this.getSource(context);
		
		// all following transactions are simple header->header transfers
		HeaderValueExtractor extractor = new HeaderValueExtractor(_response_header, 
				this.getVariableName(context), initialsource);
		
		// prepare the extractor as we'll only be initializing it once
		this.prepareExtractor(extractor);
		// A do-while is used because hasNext() was already checked above.
		do {
			transactions.next().getExtractors().addExtractor(extractor);  // same extractor reused
		} while (transactions.hasNext());
	}
	
	@Override
	public Set<FieldFacade> getDependancies() {
		// With an initial value, this assignment depends only on that field.
		if (_initial_value != null)
			return Collections.singleton(_initial_value);
		else
			return super.getDependancies();
	}


	@Override
	public int hashCode() {		
		// lookupHash is used here because _initial_value may be null.
		return	(super.hashCode()
				^ _transactions.hashCode()
				^ Utils.lookupHash(_initial_value))  // could be null
				+ _response_header.hashCode();
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		
		final HeaderChainAssignment that = (HeaderChainAssignment) obj;
		
		if (_transactions.equals(that._transactions)
				&& _response_header.equals(that._response_header)
				&& Utils.equal(_initial_value, that._initial_value))
			return true;
		else
			return false;
	}


	private final FieldFacade _initial_value;
	private final List<HttpTransaction> _transactions;
	private final HeaderID _response_header;
}
