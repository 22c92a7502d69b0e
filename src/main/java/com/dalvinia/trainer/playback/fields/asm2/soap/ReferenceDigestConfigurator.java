package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.fields.BodyFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentCollector;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentConfidence;
import com.dalvinia.trainer.playback.fields.asm2.ConfiguredTransactionIndex;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentHarness;
import com.dalvinia.trainer.playback.fields.asm2.FieldConfigurationDetector;
import com.dalvinia.trainer.playback.fields.asm2.FieldSource;
import com.dalvinia.trainer.playback.fields.asm2.IgnoredAssignment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the body of a request that the client signed (an XML signature whose references digest
 * parts of the message, outside any signed token the client passes on) as it was recorded: the
 * digests and the signature value cannot be made again during playback, so no part of the signed
 * message may be given another source. Signed tokens passed on from a response are left to
 * {@link SignatureValueAssignmentDetector}.
 */
public class ReferenceDigestConfigurator implements FieldConfigurationDetector
{
	@Override
	public AssignmentConfidence getMaximumConfidence()
	{
		return AssignmentConfidence.ExternallyConfigured;
	}

	@Override
	public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, AssignmentCollector collector,
								ConfiguredTransactionIndex index)
	{
		FieldFacade field = fieldsource.getField();
		if (!(field instanceof BodyFacade))
			return;
		String body = field.getStringValue();
		if (body == null || body.indexOf("DigestValue") < 0)
			return;
		// the client's own signature: one outside the signed tokens it passes on
		String outside = SignatureValueAssignmentDetector.SIGNED_TOKEN.matcher(body).replaceAll("");
		Matcher m = SIGNED_REFERENCE.matcher(outside);
		if (m.find())
			collector.addAssignment(IgnoredAssignment.INSTANCE, AssignmentConfidence.ExternallyConfigured);
	}

	private static final Pattern SIGNED_REFERENCE = Pattern.compile(
			"<(?:[\\w.-]+:)?SignedInfo\\b.*?<(?:[\\w.-]+:)?Reference\\b.*?<(?:[\\w.-]+:)?DigestValue\\b", Pattern.DOTALL);
}
