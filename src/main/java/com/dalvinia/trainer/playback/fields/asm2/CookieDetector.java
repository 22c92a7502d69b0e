/*
 * Finds request fields whose value equals a cookie sent in the same request, and proposes reading
 * that value from the cookie during playback. The constructor reads three optional filters from
 * Properties, for field name, field value and cookie name, plus a flag for dynamically named
 * cookies. findAssignments first checks the field's shape and filters, then walks the request's
 * cookies. A binary field is matched through the first available transform chain, and any other
 * field by exact string equality. Each match yields a cookie data source keyed either by the exact
 * cookie name or by the name pattern, wrapped in the chain when one was found.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.dalvinia.trainer.playback.datasource.CookieValueSource;
import com.dalvinia.trainer.playback.datasource.DynamicCookieValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.CollectionUtils;

import java.util.Collection;
import java.util.Properties;
import java.util.regex.Pattern;

public class CookieDetector 
extends TransformDetectorBase 
implements FieldConfigurationDetector
{
	/**
	 * The full name must match exactly, but the short form "cad" may be in any case.
	 */
	public static boolean isDetectorType(String detector) {
		if ("CookieAssignmentDetector".equals(detector) || "cad".equalsIgnoreCase(detector))
			return true;
		else
			return false;
	}
	private final Pattern	_field_name_match;
	private final Pattern	_field_value_match;
	private final Pattern	_cookie_name_match;
	private final boolean	_dynamic_cookie_name;
	public CookieDetector(Properties props) {
		super(props);
		_field_name_match = optionalNamePattern(props, "accept.field.name");
		_field_value_match= optionalPattern(props, "accept.field.value");
		_cookie_name_match= optionalNamePattern(props, "accept.cookie.name");
		// parseBoolean yields false for an absent key or anything other than "true" in any case.
		_dynamic_cookie_name = Boolean.parseBoolean(props.getProperty("dynamic.cookie.name"));
		// In dynamic mode the data source finds the cookie by the name pattern alone, so a missing
		// pattern is rejected at construction.
		if (_dynamic_cookie_name && _cookie_name_match == null)
			throw new IllegalArgumentException("accept.cookie.name is required for dynamically named cookies");
	}

	@Override
	public void findAssignments(			FieldAssignmentHarness	harness,
											FieldSource				fieldsource,
											AssignmentCollector		collector,
								@SuppressWarnings("unused")
									ConfiguredTransactionIndex					index)
	{
		CookieJar					usage_cookies;
		FieldFacade			valuefield;
		AssignmentConfidence		confidence;
		boolean						extractable_found;
		
		valuefield = fieldsource.getField();
		// Only a Value field whose parent is a NameValuePair is considered; every other field
		// returns with no assignment.
		if (!valuefield.isType(FieldType.Value) || 
			!valuefield.getParent().isType(FieldType.NameValuePair))
			return;
		else {
			NameValueFieldFacade 	namevalue = (NameValueFieldFacade) valuefield.getParent();
			
			if (_field_name_match != null) {
				// matches() requires the whole name to match, not a substring.
				if (!_field_name_match.matcher(namevalue.getName().getStringValue()).matches())
					return;
			}
			if (_field_value_match != null) {
				if (!_field_value_match.matcher(namevalue.getValue().getStringValue()).matches())
					return;
			}
		}
		
		usage_cookies = fieldsource.getTransaction().getRequest().getCookies();
		if (usage_cookies == null || usage_cookies.getTotalCookies() == 0)
			return;
		extractable_found= false;
		// This single confidence both gates the loop through willAcceptAssignments and is attached
		// to every assignment added.
		confidence		 = getMaximumConfidence();
		for (int c = 0; c < usage_cookies.getTotalCookies() && collector.willAcceptAssignments(confidence) && !extractable_found; c++) {
			Cookie sent_cookie = usage_cookies.getCookie(c);
			
			byte[] cookie_name = sent_cookie.getName();
			// new String(byte[]) decodes with the platform default charset.
			if (_cookie_name_match != null && !_cookie_name_match.matcher(new String(cookie_name)).matches())
				continue;
			else {
				byte[]							sent_value	= sent_cookie.getValue();
				DataSource<Http>				datasource;
				
				if (sent_value == null)
					continue;
				// Set before the value comparison, so in dynamic mode the loop ends after the
				// first cookie that passes the name filter and has a value, whether or not that
				// value matched the field.
				if (_dynamic_cookie_name)
					extractable_found = true;
				
				TransformChain 			transformchain = null;
				// A binary field may match the cookie through a transform, and only the first
				// chain is used; any other field needs its string value to equal the cookie value
				// exactly.
				if (valuefield instanceof BaseBinaryFieldFacade) {
					Collection<TransformChain>	chains =getMatchOptions(sent_value, (BaseBinaryFieldFacade) valuefield);

					if (chains.isEmpty())
						continue;
					transformchain = CollectionUtils.first(chains);
				}
				else if (!valuefield.getStringValue().equals(new String(sent_value)))
					continue;
				DataSourceInitializer		init = 	DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);

				// The dynamic source locates the cookie by pattern at playback, while the fixed
				// source uses the recorded name bytes.
				if (_dynamic_cookie_name)
					datasource	= new DynamicCookieValueSource(init, _cookie_name_match);
				else
					datasource	= new CookieValueSource(init, cookie_name);
				
				if (transformchain != null)
					datasource	= transformchain.wrapDataSource(init, datasource);
				collector.addAssignment(new CookieAssignment(datasource), confidence);
			}
		}
	}

	@Override
	protected AssignmentConfidence getDefaultConfidence() {
		// With none of the three filters set, any name/value field equal to any cookie qualifies,
		// so the weaker LOOKSLIKE confidence is used instead of the inherited default.
		if (	_field_name_match == null && 
				_field_value_match == null && 
				_cookie_name_match == null)
			return AssignmentConfidence.LOOKSLIKE;
		else
			return super.getDefaultConfidence();
	}
	
}
