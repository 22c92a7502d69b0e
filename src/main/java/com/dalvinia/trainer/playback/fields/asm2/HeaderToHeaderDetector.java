/*
 * Finds request header values that can be chained from a header of another transaction on the same
 * URL basis, and registers them as one HeaderChainAssignment. The two headers come from the
 * "request.header" and "response.header" properties or from explicit HeaderIDs, and CUSTOM is
 * rejected in both cases. findAssignments accepts only the value field of a header in a header set
 * whose name matches the request header, and it skips bearer authorization values. It scans
 * prospect transactions backward, then forward from the field's own cursor, keeping every
 * transaction for which getExtractableValue returns a confidence.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldConfigurationRules;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Properties;

public class HeaderToHeaderDetector extends CustomDetectorBase implements FieldConfigurationDetector {
	private final HeaderID _response_header;
	private final HeaderID _request_header;
	
	/**
	 * Returns true if the passed in string will create a HeaderToHeaderDetector
	 * when using Custom Assignment Rules
	 */
	public static boolean isDetectorType(String detector) {
		// The exact name "HeaderToHeaderDetector" or "hthd" in any letter case is accepted.
		if (!"HeaderToHeaderDetector".equals(detector)
				&& !"hthd".equalsIgnoreCase(detector)) 
			return false;
		return true;
	}

	public HeaderToHeaderDetector(Properties props) {
		super(props);
		// Any NullPointerException raised while resolving either property is rethrown as
		// IllegalArgumentException, so callers see a single exception type for bad configuration.
		try {
			_request_header = getHeader(props.getProperty("request.header"));
			_response_header = getHeader(props.getProperty("response.header"));
		} catch (NullPointerException npe) {
			throw new IllegalArgumentException(npe);
		} 
	}
	
	private static HeaderID getHeader(String headerName) {
		HeaderID header = HeaderID.getId(headerName);
		// CUSTOM is refused, so only headers that have their own HeaderID can be chained.
		if (header.equals(HeaderID.CUSTOM))
			throw new IllegalArgumentException("Unrecognized header: " + headerName);
		return header;
	}

	public HeaderToHeaderDetector(String name, HeaderID responseheader, HeaderID requestheader) {
		// Detectors built in code are capped at DEFINITE; the Properties form takes its cap from
		// CustomDetectorBase.
		super(name, AssignmentConfidence.DEFINITE);
		if (responseheader.equals(HeaderID.CUSTOM))
			throw new IllegalArgumentException("Response Header");
		_response_header = responseheader;
		if (requestheader.equals(HeaderID.CUSTOM))
			throw new IllegalArgumentException("Request Header");
		_request_header = requestheader;
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.fields.asm2.FieldConfigurationDetector#findAssignments(com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentHarness, com.dalvinia.trainer.playback.fields.asm2.FieldSource, com.dalvinia.trainer.playback.fields.asm2.AssignmentCollector, com.dalvinia.trainer.playback.fields.asm2.ConfiguredTransactionIndex)
	 */
	@Override
	public void findAssignments(FieldAssignmentHarness harness,	FieldSource fieldsource, 
			AssignmentCollector collector, ConfiguredTransactionIndex index) {
		final FieldFacade ff = fieldsource.getField();
		// Only the value half of a name/value pair qualifies, and it must also be a binary facade,
		// a child of a pair, and inside a header set.
		if (!NameValueFieldFacade.NAME_OF_VALUE.equals(ff.getDisplayName()))
			return;

		if (!(ff instanceof BaseBinaryFieldFacade))
			return;
		
		final BaseBinaryFieldFacade value = (BaseBinaryFieldFacade)ff;	
		final FieldFacade header = value.getParent();
		if (!(header instanceof NameValueFieldFacade))
			return;

		final FieldFacade headerset = header.getParent();
		if (!(headerset instanceof HeaderSetFacade))
			return;
		
		final FieldFacade name = ((NameValueFieldFacade) header).getName();
		// A header without a name field cannot be matched against the configured request header,
		// so it is skipped.
		if (name == null || !_request_header.isMatch(name.getStringValue()))
			return;

		URL originurl;
		try {
			originurl = fieldsource.getUrl();
		} catch (MalformedURLException mue) {
			Debug.log.out("HeaderToHeaderDetector - unable to resolve URL for transaction in testcase", mue);
			return;
		}
		
		String expectedvalue = value.getStringValue();
		
		if (_request_header.equals(HeaderID.AUTHORIZATION) && isBearerTokenValue(expectedvalue))
			return;  // bearer tokens are not chained from headers
				
		// looking both prior and following generates more conservative solution for first time findings
		AssignmentProspectIterator prospect = harness.createProspectIterator(fieldsource); 
		// Backward hits are added at the front, so the list stays in transaction order: earlier
		// transactions first, later ones after.
		LinkedList<HttpTransaction> validprospects = new LinkedList<HttpTransaction>();
		// Starting at PARTIAL means the registered confidence is never below PARTIAL, even when
		// every prospect only partly matches.
		AssignmentConfidence confidence = AssignmentConfidence.PARTIAL;  // for doesn't-matter issues
		
		while (prospect.previous()) {
			AssignmentConfidence found = getExtractableValue(prospect, originurl, expectedvalue);
			if (found==null) continue;
			if (found.isBetterThan(confidence))
				confidence = found;
			validprospects.addFirst(prospect.getTransaction());  // reverse order
		}
		
		// If no earlier transaction can supply a value, the forward pass is skipped and nothing is
		// registered.
		if (validprospects.isEmpty())
			return;  // if first time it doesn't work we're done

		// The do/while checks the current position before calling next(), so after the seek the
		// field's own transaction is tested first.
		prospect.seek(fieldsource.getCursor());

		do { // following forward without resetting from this assignment puts us to previous+1 if can extract
			AssignmentConfidence found = getExtractableValue(prospect, originurl, expectedvalue);
			if (found != null) {
				if (found.isBetterThan(confidence))
					confidence = found;
				validprospects.add(prospect.getTransaction());
			}
		} while (prospect.next());

		// register an assignment only once
		collector.addAssignment(new HeaderChainAssignment(_response_header, _request_header, validprospects, harness), 
				AssignmentConfidence.leastConfidence(confidence, getMaximumConfidence()));
	}

	/**
	 * Returns null when the URL cannot be resolved, the basis differs, or neither header is
	 * present. It returns DEFINITE only for an equal value on the same file, and PARTIAL
	 * otherwise. For example, an equal value on another file with the same basis gives PARTIAL,
	 * and so does a different value.
	 */
	private AssignmentConfidence getExtractableValue(AssignmentSource source, URL url, String expectedvalue) {
		URL sourceurl;
		try {
			sourceurl = source.getUrl();
		} catch (MalformedURLException mue) {
			Debug.log.out("HeaderToHeaderDetector - unable to resolve URL for transaction in testcase", mue);
			return null;
		}
		
		if (!FieldConfigurationRules.sameBasis(url, sourceurl))
			return null;
		
		HttpTransaction txn = source.getTransaction();
		String value = txn.getResponse().getHeaders().getHeaderValueByID(_response_header);
		if (value == null) {
			// When the response lacks the header, the transaction's own request header is used as
			// the candidate value.
			value = txn.getRequest().getHeaders().getHeaderValueByID(_request_header);
			if (value == null)
				return null; // no value to match, that's a no-match
		}

		if (value.equals(expectedvalue)) {
			if (FieldConfigurationRules.sameFile(sourceurl, url))
				return AssignmentConfidence.DEFINITE;
		} 
		return AssignmentConfidence.PARTIAL;  // good effort
	}
	
	/**
	 * Matches after trimming, in any case. "  Bearer abc" becomes "bearer abc" and returns true,
	 * and "Authorization: bearer x" also returns true. "Bearer" with no trailing space returns
	 * false.
	 */
	private static boolean isBearerTokenValue(String value) {
		if (value == null || value.trim().isEmpty())
			return false;
		
		// Normalize the input string for comparison (case-insensitive and trim whitespace)
        String normalizedValue = value.trim().toLowerCase();

        // Check for the "bearer " prefix
        if (normalizedValue.startsWith("bearer ")) {
            return true;
        }
        
        // Check for "authorization: bearer" (case-insensitive)
        if (normalizedValue.startsWith("authorization:")) {
            String headerContent = normalizedValue.substring("authorization:".length()).trim();
            if (headerContent.startsWith("bearer ")) {
                return true;
            }
        }

        // No valid Bearer token prefix found
        return false;
	}
}
