package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HeaderValueExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects OAuth2 Bearer token values in Authorization request headers and correlates them
 * to existing OAuth-like extractor variables.
 * 
 * Returns DEFINITE if the token matches the value of an existing extractor, LOOKSLIKE if an
 * extractor only has an OAuth-like variable name.
 */
public class BearerTokenFieldDetector implements FieldAssignmentDetector
{
  @Override
  public AssignmentConfidence getMaximumConfidence()
  {
    // DEFINITE is only the ceiling; a token that matches no extractor value yields LOOKSLIKE or
    // nothing.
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
    
    // Only process fields with __value__ name
    if (NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName()) == false)
      return;
    
    // Check if this is an Authorization header field
    if (isAuthorizationHeaderField(field) == false)
      return;
    
    // Only __value__ fields directly under an Authorization header in a header set reach this
    // point.
    processAuthorizationValue(field, source, collector);
  }
  
  
  /**
   * Process Authorization header value field (BaseBinaryFieldFacade).
   * Adds an assignment only if the token correlates to an extractor of the transaction.
   */
  private void processAuthorizationValue(FieldFacade valuefield, AssignmentSource source, 
                                        AssignmentCollector collector)
  {
    // Other facade kinds are skipped even when they sit under an Authorization header.
    if (valuefield instanceof BaseBinaryFieldFacade == false)
      return;
    
    // Extract the Bearer token value (skip "Bearer " prefix)
    String current_value = valuefield.getStringValue();
    // Example: "Bearer abc123" gives "abc123", "Authorization: bearer abc" gives "abc", and "Basic
    // xyz" gives null.
    String current_token = extractBearerToken(current_value);
    if (current_token == null)
      return;
    
    // Examine transaction for correlation
    CorrelationResult correlation = examineTransaction(source, current_token);
    if (correlation != null)
    {
      // The assignment binds the field to the extractor's variable name; the confidence comes from
      // examineTransaction.
      collector.addAssignment(
        new BearerTokenAssignment(valuefield, correlation.getVariableName(), correlation.getExtractor()),
        correlation.getConfidence());
    }
  }
  
  /**
   * Check if the valuefield is the value of an Authorization header.
   * Structure: HeaderSetFacade -> NameValueFieldFacade (header) -> __value__ field
   */
  private boolean isAuthorizationHeaderField(FieldFacade field)
  {
    // Check immediate parent: should be the header NameValueFieldFacade
    FieldFacade parent = field.getParent();
    if (parent instanceof NameValueFieldFacade == false)
      return false;
    
    // Check grandparent: should be HeaderSetFacade (Headers)
    FieldFacade grandparent = parent.getParent();
    if (grandparent instanceof HeaderSetFacade == false)
      return false;
    
    // Check that the NameValueFieldFacade has a name matching "Authorization" header
    FieldFacade name_field = ((NameValueFieldFacade)parent).getName();
    // A header without a name field cannot be matched, so it is not treated as Authorization.
    if (name_field == null)
      return false;
    
    String header_name = name_field.getStringValue();
    return HeaderID.AUTHORIZATION.isMatch(header_name);
  }
  
  /**
   * OAuth-specific variable name patterns
   */
  private static final List<Pattern> OAUTH_VAR_NAME_PATTERNS = Arrays.asList(
      Pattern.compile(".*bearer.*", Pattern.CASE_INSENSITIVE),
      Pattern.compile(".*access_token.*", Pattern.CASE_INSENSITIVE),
      Pattern.compile(".*token.*", Pattern.CASE_INSENSITIVE),
      Pattern.compile("#\\s*bearer.*", Pattern.CASE_INSENSITIVE),
      Pattern.compile("#\\s*access.*", Pattern.CASE_INSENSITIVE),
      Pattern.compile("#\\s*token.*", Pattern.CASE_INSENSITIVE)
  );
  
  /**
   * Supported extractor types (HttpExtractor classes that can extract OAuth tokens)
   */
  private static final Set<Class<? extends HttpExtractor>> SUPPORTED_EXTRACTOR_TYPES = new HashSet<>(Arrays.asList(
      RegExExtractor.class,
      HeaderValueExtractor.class,
      StringDelimitedExtractor.class
  ));
  
  /**
   * Holder for correlation result: extractor and confidence separately
   */
  private static class CorrelationResult
  {
    private final HttpExtractor extractor;
    private final AssignmentConfidence confidence;
    
    public CorrelationResult(HttpExtractor extractor, AssignmentConfidence confidence)
    {
      this.extractor = extractor;
      this.confidence = confidence;
    }
    
    public String getVariableName()
    {
      return extractor.getVariableName();
    }
    
    public HttpExtractor getExtractor()
    {
      return extractor;
    }
    
    public AssignmentConfidence getConfidence()
    {
      return confidence;
    }
  }
  
  /**
   * Extract Bearer token from value (skip "Bearer " prefix).
   * Handles values with or without "Authorization:" prefix.
   */
  private String extractBearerToken(String auth_header_value)
  {
    if (auth_header_value == null)
      return null;
    
    // Trimming first keeps leading whitespace from defeating the prefix checks. The prefixes match
    // case-insensitively; 14 and 7 are the lengths of "authorization:" and "bearer ". The token
    // keeps its case.
    String trimmed = auth_header_value.trim();
    
    // Remove "Authorization:" prefix if present
    if (trimmed.toLowerCase().startsWith("authorization:"))
      trimmed = trimmed.substring(14).trim();
    
    // Must start with "Bearer "
    if (trimmed.toLowerCase().startsWith("bearer ") == false)
      return null;
    
    // Extract token after "Bearer "
    String token = trimmed.substring(7).trim();
    return token.isEmpty() ? null : token;
  }
  
  /**
   * Examine transaction for correlation: check if current token matches any existing OAuth extractor value.
   * Returns DEFINITE for the first extractor whose value matches the token, otherwise LOOKSLIKE
   * for the first OAuth-like extractor.
   * Returns null if no suitable extractor is found.
   */
  private CorrelationResult examineTransaction(AssignmentSource source, String current_token)
  {
    HttpTransaction transaction = source.getTransaction();
    // Without a transaction there is nothing to correlate, so no assignment is made.
    if (transaction == null)
      return null;
    
    HttpExtractorList extractors = transaction.getExtractors();
    // Remembers the first OAuth-like extractor, but an exact value match from any later extractor
    // still wins over it.
    HttpExtractor lookslike_candidate = null;
    
    // Check each extractor to see if it's OAuth-related
    for (int i = 0; i < extractors.size(); i++)
    {
      HttpExtractor extractor = extractors.getExtractor(i);
      extractor.getVariableName();
      
      if (isPotentialOAuthExtractor(extractor) == false)
        continue;
      
      // Get the extractor's extracted value and check if it matches the current token
      String extractor_value = getExtractorValue(extractor, transaction);
      // current_token is never null here, so a null extractor value counts as no match.
      if (current_token.equals(extractor_value))
      {
        // Exact match - this extractor extracted this exact token
        return new CorrelationResult(extractor, AssignmentConfidence.DEFINITE);
      }
      
      // For non-exact matches, keep the first candidate
      if (lookslike_candidate == null)
        lookslike_candidate = extractor;
    }
    
    // DEFINITE returns at the first exact match; LOOKSLIKE is decided only after every extractor
    // has been checked.
    if (lookslike_candidate != null)
      return new CorrelationResult(lookslike_candidate, AssignmentConfidence.LOOKSLIKE);
    
    // No suitable extractor found
    return null;
  }
  
  /**
   * Check if extractor is a potential OAuth extractor based on:
   * 1. Non-null, non-empty variable name
   * 2. Supported extractor type (HttpExtractor classes)
   * 3. At least one OAuth-related pattern matches
   */
  private boolean isPotentialOAuthExtractor(HttpExtractor extractor)
  {
    // Check variable name is non-null and non-empty
    if (extractor == null || 
        extractor.getVariableName() == null || 
        extractor.getVariableName().isEmpty())
      return false;
    
    // Check extractor is supported type (exact class only)
    if (SUPPORTED_EXTRACTOR_TYPES.contains(extractor.getClass()) == false)
      return false;
    
    // Check at least one of the OAuth-specific patterns matches
    String variable_name = extractor.getVariableName();
    // matches() must cover the whole name, e.g. "oauth_Token1" matches while "sessionid" and
    // "#auth" do not.
    return OAUTH_VAR_NAME_PATTERNS.stream()
        .anyMatch(pattern -> pattern.matcher(variable_name).matches());
  }
  
  
  /**
   * Get the value that an extractor extracted from the transaction's response.
   * For an Authorization header extracted by a HeaderValueExtractor, removes the "Authorization:"
   * and "Bearer " prefixes for consistent comparison with the token from the field.
   */
  private String getExtractorValue(HttpExtractor extractor, HttpTransaction transaction)
  {
    try
    {
      HttpResponse response = transaction.getResponse();
      // A missing or empty body returns null for every extractor type except header extractors.
      if (response == null)
        return null;
      
      // Get response content as string
      String content = response.getContent() == null ? null : response.getTextContent();
      if ((content == null || content.isEmpty()) && extractor instanceof HeaderValueExtractor == false)
        return null;
      
      // Use reflection to access internal fields for RegExExtractor and StringDelimitedExtractor
      if (extractor instanceof RegExExtractor)
      {
        RegExExtractor regex_extractor = (RegExExtractor)extractor;
        try
        {
          // The private field is looked up by name; if it is renamed, the failure shows only at
          // runtime and is logged as no value.
          Field pattern_field = RegExExtractor.class.getDeclaredField("_pattern");
          pattern_field.setAccessible(true);
          Pattern pattern = (Pattern)pattern_field.get(regex_extractor);
          Matcher matcher = pattern.matcher(content);
          // Only the first match in the content counts.
          if (matcher.find())
          {
            // Return first matched group (or full match if no groups)
            return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group(0);
          }
        }
        catch(Exception reflection_ex)
        {
          Debug.log.out("BearerTokenFieldDetector.getExtractorValue - Unable to access RegExExtractor pattern", reflection_ex);
          return null;
        }
      }
      else if (extractor instanceof HeaderValueExtractor)
      {
        // HeaderValueExtractor - get value directly from the response headers
        HeaderValueExtractor header_extractor = (HeaderValueExtractor)extractor;
        // The header is looked up by the extractor's own header ID in this transaction's response.
        String header_value = response.getHeaders().getHeaderValueByID(header_extractor.getHeader());
        if (header_value != null)
        {
          // For HeaderValueExtractor, extract just the token if this is an Authorization header
          // (strip "Authorization: " and "Bearer " prefixes)
          if (header_extractor.getHeader().equals(HeaderID.AUTHORIZATION))
          {
            String normalized = header_value;
            // Strips the same prefixes as extractBearerToken so both sides compare as bare tokens.
            if (normalized.toLowerCase().startsWith("authorization:"))
              normalized = normalized.substring(14).trim();
            if (normalized.toLowerCase().startsWith("bearer "))
              normalized = normalized.substring(7).trim();
            return normalized;
          }
          return header_value;
        }
      }
      else if (extractor instanceof StringDelimitedExtractor)
      {
        // StringDelimitedExtractor - find delimiters in content
        StringDelimitedExtractor string_extractor = (StringDelimitedExtractor)extractor;
        
        // Use reflection to access private fields _prefix and _suffix
        try
        {
          Field prefix_field = StringDelimitedExtractor.class.getDeclaredField("_prefix");
          Field suffix_field = StringDelimitedExtractor.class.getDeclaredField("_suffix");
          prefix_field.setAccessible(true);
          suffix_field.setAccessible(true);
          
          byte[] prefix = (byte[])prefix_field.get(string_extractor);
          byte[] suffix = (byte[])suffix_field.get(string_extractor);
          
          // new String(byte[]) decodes with the platform default charset.
          String prefix_str = prefix != null ? new String(prefix) : null;
          String suffix_str = suffix != null ? new String(suffix) : null;
          
          // A null prefix starts at the beginning of the content. Example: content "a token=xyz;
          // b", prefix "token=" and suffix ";" give start 2+6=8, end 11 and "xyz".
          int start = prefix_str != null ? content.indexOf(prefix_str) : 0;
          if (start < 0)
            return null;
          
          start += prefix_str != null ? prefix_str.length() : 0;
          
          // The suffix is searched only after the prefix; a null suffix runs to the end of the
          // content.
          int end = suffix_str != null ? content.indexOf(suffix_str, start) : content.length();
          if (end < 0)
            return null;
          
          return content.substring(start, end);
        }
        catch(Exception reflection_ex)
        {
          Debug.log.out("BearerTokenFieldDetector.getExtractorValue - Unable to access StringDelimitedExtractor delimiters", reflection_ex);
          return null;
        }
      }
      // Unknown extractor type or no value found
      return null;
    }
    catch(Exception ex)
    {
      // Any failure counts as no value, so the extractor can still become the LOOKSLIKE candidate.
      Debug.log.out("BearerTokenFieldDetector.getExtractorValue - Error extracting value from transaction", ex);
      return null;
    }
  }
}
