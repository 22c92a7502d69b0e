/*
 * Finds signed SAML assertions that a request field carries unchanged from the response of an
 * earlier transaction. Each match becomes a child field whose value is extracted from that
 * response during playback. findAssignments first rules out fields and responses that cannot hold
 * a signed assertion. It then pairs each signed request assertion with the first equal assertion
 * in the response, and SignedTokenAssignment carries that match's position and the child it feeds.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.ValueFieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentCollector;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentConfidence;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentContext;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentSource;
import com.dalvinia.trainer.playback.fields.asm2.EncodingMatch;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetector;
import com.dalvinia.trainer.playback.fields.asm2.FieldSource;
import com.dalvinia.trainer.playback.fields.asm2.StickyRegExExtractionAssignment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds signed security tokens (SAML assertions carrying an XML signature) that a request passes
 * on unchanged from an earlier response, such as a token issued by a security token service. The
 * signature cannot be made again during playback, so the whole signed element is extracted from
 * the issuing response and sent as it was issued.
 */
public class SignatureValueAssignmentDetector implements FieldAssignmentDetector
{
	@Override
	public AssignmentConfidence getMaximumConfidence()
	{
		// This is also the confidence given to every assignment added below, and the level checked
		// before searching further.
		return AssignmentConfidence.DEFINITE;
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies()
	{
		return Collections.emptySet();
	}

	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector)
	{
		FieldFacade field = fieldsource.getField();
		// The child is cut from a binary field that has a parent, and the extraction needs the
		// earlier transaction's response.
		if (!(field instanceof BaseBinaryFieldFacade) || field.getParent() == null || source.getResponse() == null)
			return;
		String response = HttpMessageFilters.CONTENT.captureText(source.getResponse());
		if (response == null || response.indexOf("SignatureValue") < 0)
			return;
		BaseBinaryFieldFacade binary = (BaseBinaryFieldFacade) field;
		// A field with children, or one whose value must be encoded, is skipped, so assertions are
		// only cut from leaves that are sent unencoded.
		if (binary.getRequiredEncoding() != null || !field.getChildren().isEmpty())
			return;
		// Decoding each byte as one character keeps string offsets equal to offsets in the raw
		// value, which createValueChild below relies on.
		String text = rawText(binary);
		if (text.indexOf("SignatureValue") < 0)
			return;

		Matcher request_tokens = SIGNED_TOKEN.matcher(text);
		int index = 0;
		while (request_tokens.find())
		{
			String token = request_tokens.group();
			if (token.indexOf("SignatureValue") < 0)
				continue;
			// The request's bytes are reread in the response's charset so that both sides are
			// compared as the same text.
			String sent = new String(token.getBytes(StandardCharsets.ISO_8859_1), source.getResponse().getTextCharset());
			Matcher response_tokens = SIGNED_TOKEN.matcher(response);
			// number ends as the position, counting from 1, of the equal assertion among all
			// assertions in the response, and is passed on as the match index.
			int number = 0;
			while (response_tokens.find())
			{
				number++;
				if (!sent.equals(response_tokens.group()))
					continue;
				ValueFieldFacade target = binary.createValueChild(null, index++, "SignedToken", request_tokens.start(),
																  token.length(), null, null);
				collector.addAssignment(new SignedTokenAssignment(source, number, target), getMaximumConfidence());
				// Stops once the collector takes no more assignments at this confidence; otherwise
				// break keeps only the first equal response assertion for this request assertion.
				if (!collector.willAcceptAssignments(getMaximumConfidence()))
					return;
				break;
			}
		}
	}

	private static String rawText(BaseBinaryFieldFacade field)
	{
		ByteBuffer raw = field.getRawValue();
		byte[] bytes = new byte[raw.remaining()];
		raw.get(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Extracts the signed token from the issuing response and sends it in place of the token in
	 * the request.
	 */
	static class SignedTokenAssignment extends StickyRegExExtractionAssignment
	{
		SignedTokenAssignment(AssignmentSource source, int match_index, FieldFacade target)
		{
			// Extracts group 0, the whole assertion, from the response content with the null
			// decoder, so the bytes are sent as issued.
			super(source, SIGNED_TOKEN, match_index, 0, new EncodingMatch(IVariableDecoder.NULL_DECODER, true), null, null,
				  HttpMessageFilters.CONTENT, null);
			_target = target;
		}

		@Override
		protected String suggestVariableName(AssignmentContext context)
		{
			return "signed_token";
		}

		@Override
		public void configureField(AssignmentContext context)
		{
			// Only the child covering the assertion gets the source, not the whole field, and that
			// source replaces any sources it completely overlaps.
			_target.setSource(getSource(context), true, DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED);
		}

		@Override
		public boolean equals(Object obj)
		{
			return super.equals(obj) && _target.equals(((SignedTokenAssignment) obj)._target);
		}

		@Override
		public int hashCode()
		{
			// Mixing in the target's hash keeps apart assignments that differ only in their child,
			// in step with equals.
			return super.hashCode() ^ _target.hashCode();
		}

		private final FieldFacade _target;
	}

	/**
	 * A SAML assertion (any version, any namespace prefix), as a whole.
	 */
	static final Pattern SIGNED_TOKEN = Pattern.compile(
			"<(?:[\\w.-]+:)?Assertion\\b[^>]*>.*?</(?:[\\w.-]+:)?Assertion\\s*>", Pattern.DOTALL);
}
