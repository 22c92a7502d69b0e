package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.extractor.ContentFormFieldExtractor;
import com.dalvinia.net.http.extractor.SearchResult;
import com.dalvinia.net.http.extractor.TextContentParser;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldConfigurationRules;
import com.dalvinia.trainer.playback.fields.FieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.UrlFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.MultipartParser;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.W3FormParser;
import com.dalvinia.util.ByteArrayBuffer;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Detects when a form field is sent to the server and the server responds with
 * a matching value encoded in the response HTML.  It is not necessary that the
 * form data be explicitly posted to the server, only the name must be found
 * in the response content as well.
 * 
 * <p>
 * Scenario:
 * </p>
 * <ul>
 * <li>Server Generates login.html containing form with named field 
 * <div><i>&lt;input name="UserId" type="text" value="value"&gt;</i></div>.
 * The value attribute may be missing and an empty value will still match.</li>
 * <li>the user enters user_3724 in the field and client posts field as 
 * <i>UserId=user_3724</i></li>
 * <li>Server generates another response containing same reference 
 * <i>&lt;input name="UserId" type="text" value="user_3724"&gt;</i>.</li>
 * </ul>
 * 
 */

public class FormFieldValueDetector implements FieldAssignmentDetector {
	/**
	 * Decoder used to decode values found in the response content.
	 */
	private final IVariableDecoder _content_to_post_decoder;
	
	/**
	 * Holds each response and parameter name pair whose name was never found inside a tag. A later
	 * call for the same pair returns early. The value is not part of the key, so one miss also
	 * covers every other value posted under that name. Collections.synchronizedSet keeps
	 * concurrent contains/add calls from corrupting the set.
	 */
	private final Set<MatchSignature> _known_failed_matches = Collections.synchronizedSet(new HashSet<MatchSignature>());
	
	public FormFieldValueDetector() {
		_content_to_post_decoder = EntityDecoder.suggestDecoder(IVariableDecoder.NULL_DECODER);
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetector#getMaximumConfidence()
	 */
	@Override
	public AssignmentConfidence getMaximumConfidence() {
		return AssignmentConfidence.DEFINITE;
	}
	
	/**
	 * A field counts as coming from a form when W3FormParser or MultipartParser produced it.
	 * Otherwise only a query parameter qualifies: its parent is named "QUERY" and sits under a
	 * PathQueryFieldFacade.
	 */
	private static boolean canFieldOriginateFromForm(final NameValueBinaryFieldFacade nvp) {
		final Parser parser = nvp.getOriginatingParser();
		if (parser instanceof W3FormParser || parser instanceof MultipartParser)
			return true;

		final FieldFacade parent = nvp.getParent();
		if (parent == null)
			return false;

		// for now it is only okay to include query params
		if (!"QUERY".equals(parent.getDisplayName()) || !(parent.getParent() instanceof UrlFieldFacade.PathQueryFieldFacade))
			return false;

		return true;
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetector#findAssignments(com.dalvinia.trainer.playback.fields.asm2.FieldSource, com.dalvinia.trainer.playback.fields.asm2.AssignmentSource, com.dalvinia.trainer.playback.fields.asm2.AssignmentCollector)
	 */
	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source,
			AssignmentCollector collector) {
		if (TextContentConfigurationUtils.doesContentTypeMatch("image/.*", source))
			return;
		
		final FieldFacade valuefield = fieldsource.getField();
		if (!NameValueFieldFacade.NAME_OF_VALUE.equals(valuefield.getDisplayName()))
			return;

		final FieldFacade parent = valuefield.getParent();
		if (!(parent instanceof NameValueBinaryFieldFacade))
			return;

		final NameValueBinaryFieldFacade namevalue = (NameValueBinaryFieldFacade)parent;
		if (!canFieldOriginateFromForm(namevalue)) 
			return;

		final FieldFacade namefield = namevalue.getName();
		if (namefield == null)
			return;

		final FieldData name_data = namefield.getField();
		if (!(name_data instanceof BinaryValueFieldData))
			return;

		final byte[] param_name = ByteBufferUtils.toByteArray(((BinaryValueFieldData) name_data).getValue());
		// Built before the body null check, so the cache lookup happens even for responses with no
		// content.
		final MatchSignature signature = new MatchSignature(source.getTransaction().getResponse(), param_name);
		if (_known_failed_matches.contains(signature))
			return;

		final ByteArrayBuffer body = source.getTransaction().getResponse().getContent();
		if (body == null)
			return;

		final byte[] content = body.peekByteArray();
		final int content_length = body.getDataLength();
		
		final FieldData value_data = valuefield.getField();
		if (!(value_data instanceof BinaryValueFieldData))
			return;
		final ByteBuffer param_value = ((BinaryValueFieldData) value_data).getValue();

		URL target_action;
		URL origin_source;
		try {
			target_action = fieldsource.getUrl();
			origin_source = source.getUrl();
			if (target_action == null || origin_source == null)
				return;
		} catch (MalformedURLException mue) {
			Debug.log.out("FormFieldValueDetector - could not resolve request URL", mue);
			return;
		}

		// Starts at -1 because ++found below makes the first search begin at offset 0.
		int found = -1;
		int match_count = 0;
		SearchResult value_of_value = null;
		SearchResult found_name = null;
		AssignmentConfidence confidence = null;
		try {
			do {
				// An empty name would match at every offset.
				if (param_name == null || param_name.length == 0)  // should always be false
					return;
				// Arguments are evaluated left to right, so the length is computed from the
				// incremented offset. For example, with found=9 and content_length=100, the search
				// covers bytes 10 to 99.
				found = ByteArrayUtils.findSubarray(content, ++found, content_length - found, param_name);
				if (found < 0)
					return;

				found_name = TextContentParser.getAttributeValue(content, content_length, found, /*allow_alternatives*/ false);
				if (found_name == null)
					continue;  // avoid storing a miss
				
				// The occurrence must be an entire attribute value, not a substring of a longer
				// one.
				if (found_name._match_start != found || found_name.length() != param_name.length) {
					// impossible to match
					found = Math.max(found, found_name._match_end - param_name.length); // skip positions that are not possible matches
					continue;
				}
				
				final SearchResult input_tag = TextContentParser.enclosingTag(content, content_length, found);
				if (input_tag == null)
					continue;   // only work with tags.
				// Counts the tags that hold the name, whether or not their value matches. It
				// numbers the assignment and decides whether the failure cache is updated.
				match_count++;
				
				// get the value
				value_of_value = TextContentParser.getAttributeValue(content, input_tag, ContentFormFieldExtractor.VALUE_ATTRIB);
				if (value_of_value == null) {
					if (param_value.hasRemaining())
						continue;  // <input name=x /> only matches an empty param value
				} else {
					// Moves past the value attribute so the name is not re-found inside it.
					if (value_of_value._match_end > found)
						found = value_of_value._match_end;  // Skip past this guy if we find the next occurrence.

					// Response text is decoded before it is compared with the posted bytes.
					byte[] extraction_value = _content_to_post_decoder.capture(
							content, value_of_value._match_start, value_of_value.length());
					if (!param_value.equals(ByteBuffer.wrap(extraction_value)))
						continue;
				}
				// This is the fallback when there is no enclosing form or its action points
				// elsewhere.
				confidence = AssignmentConfidence.MISDIRECTED;
				
				final SearchResult form_tag = TextContentParser.parentTagStart(content, input_tag._match_start, ContentFormFieldExtractor.FORM_TAG);
				if (form_tag != null) {
					// A form without an action attribute is treated as targeting the page's own
					// URL.
					URL action_destination = origin_source;
					SearchResult action_param = TextContentParser.getAttributeValue(content, form_tag, ContentFormFieldExtractor.ACTION_ATTRIB);
					if (action_param != null) {
						try {
							action_destination = new URL(origin_source,
									new String(_content_to_post_decoder.capture(
											content, action_param._match_start, action_param.length())));
						} catch (MalformedURLException mue) {
							// An unparseable action drops this occurrence without recording an
							// assignment.
							continue;
						}
					}
					
					if (FieldConfigurationRules.sameFile(action_destination, target_action))
						confidence = AssignmentConfidence.DEFINITE;
					else if (FieldConfigurationRules.sameBasis(action_destination, target_action))
						confidence = AssignmentConfidence.PARTIAL;
				}

				// Every qualifying occurrence is recorded, so one response can yield several
				// assignments. The loop stops after the first DEFINITE one.
				collector.addAssignment(new FormFieldValueAssignment(source, namefield, match_count), confidence);
			} while (confidence != AssignmentConfidence.DEFINITE);
		} finally {
			// Remember responses in which the name was never found inside a tag
			if (match_count <= 0) {
				// Runs on every exit, including the early returns. A response is cached as failed
				// only if no tag contained the name.
				_known_failed_matches.add(signature);
			}
		}
	}
	
	/**
	 * No equivalency families are provided by this detector.
	 */
	@Override
	public Set<String> getFieldEquivalencyFamilies() {
		return Collections.emptySet();
	}
}
