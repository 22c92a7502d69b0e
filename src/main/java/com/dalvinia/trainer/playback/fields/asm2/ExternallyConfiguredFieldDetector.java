package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.EnumSet;
import java.util.Set;

//-------------------------------------------------------------------------------------------------
/**
 * This detector detects fields configured using the API and matches to prevent
 * detectors from interferring with them
 */
public class ExternallyConfiguredFieldDetector implements FieldConfigurationDetector
{

  @Override
  public AssignmentConfidence getMaximumConfidence()
  {
    return AssignmentConfidence.ExternallyConfigured;
  }

  @Override
  public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource,
      AssignmentCollector collector, ConfiguredTransactionIndex index)
  {
    // Bearer Authorization fields return before the source check, so even an external source does
    // not claim them and BearerTokenFieldDetector can still assign them.
    FieldFacade field = fieldsource.getField();
    
    // Don't match OAuth Bearer token fields
    if (isAuthorizationBearerTokenField(field))
      return;
    
    // Also don't match Authorization headers that contain Bearer tokens
    if (isAuthorizationHeaderWithBearerToken(field))
      return;
    
    DataSource source = field.getCurrentSource(true);
    // A field without a source is not externally configured.
    if (source == null)
      return;

    // Sources from these automated or recorded authors stay open to other detectors; only sources
    // from any other author claim the field.
    if (IGNORABLE_AUTHORS.contains(DataSourceAnalyzer.getAuthor(source)))
      return;

    // Recording IgnoredAssignment at ExternallyConfigured confidence is what keeps other detectors
    // from reassigning the field.
    collector.addAssignment(IgnoredAssignment.INSTANCE, AssignmentConfidence.ExternallyConfigured);
    
  }
  
  private static final Set<? extends DataSourceAuthor> IGNORABLE_AUTHORS = EnumSet.of( AutomatedDataSourceAuthor.Automatic, AutomatedDataSourceAuthor.ASM, AutomatedDataSourceAuthor.Recorded );
  
  /**
   * Check if the field is an Authorization header __value__ field containing Bearer token.
   * This checks the pattern: HeaderSetFacade -> NameValueFieldFacade (Authorization) -> __value__ field
   * and also checks if the value starts with "Bearer ".
   */
  private boolean isAuthorizationBearerTokenField(FieldFacade field)
  {
    // Check if this is a __value__ field
    if (NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName()) == false)
      return false;
    
    // Check parent is NameValueFieldFacade
    FieldFacade parent = field.getParent();
    // Same parent and grandparent shape that BearerTokenFieldDetector requires, so both agree on
    // which fields count.
    if (parent instanceof NameValueFieldFacade == false)
      return false;
    
    // Check grandparent is HeaderSetFacade
    FieldFacade grandparent = parent.getParent();
    if (grandparent instanceof HeaderSetFacade == false)
      return false;
    
    // Check that the NameValueFieldFacade has name "Authorization"
    FieldFacade name_field = ((NameValueFieldFacade)parent).getName();
    if (name_field == null)
      return false;
    
    String header_name = name_field.getStringValue();
    // The literal header name is compared case-insensitively.
    if ("Authorization".equalsIgnoreCase(header_name) == false)
      return false;
    
    // Check if field value starts with "Bearer " (after optional "Authorization:" prefix)
    String value = field.getStringValue();
    if (value == null)
      return false;
    
    String trimmed = value.trim();
    // Remove "Authorization:" prefix if present
    if (trimmed.toLowerCase().startsWith("authorization:"))
      trimmed = trimmed.substring(14).trim();
    
    // The trailing space is required, so a bare "Bearer" is false while "authorization: Bearer x"
    // is true.
    return trimmed.toLowerCase().startsWith("bearer ");
  }
  
  /**
   * Check if the field is an Authorization header (NameValueFieldFacade) containing a Bearer token.
   * This handles the case where the field structure is: HeaderSetFacade -> NameValueFieldFacade (Authorization)
   * and the value contains Bearer token.
   */
  private boolean isAuthorizationHeaderWithBearerToken(FieldFacade field)
  {
    // Check if this is a NameValueFieldFacade
    if (field instanceof NameValueFieldFacade == false)
      return false;
    
    // Check parent is HeaderSetFacade
    FieldFacade parent = field.getParent();
    // Here the field is the header node itself, so its parent must be the header set.
    if (parent instanceof HeaderSetFacade == false)
      return false;
    
    // Check that the NameValueFieldFacade has name "Authorization"
    NameValueFieldFacade header_field = (NameValueFieldFacade)field;
    FieldFacade name_field = header_field.getName();
    if (name_field == null)
      return false;
    
    String header_name = name_field.getStringValue();
    if ("Authorization".equalsIgnoreCase(header_name) == false)
      return false;
    
    // Check if value contains Bearer token
    FieldFacade value_field = header_field.getValue();
    // A header without a value field cannot hold a token.
    if (value_field == null)
      return false;
    
    String value = value_field.getStringValue();
    if (value == null)
      return false;
    
    String trimmed = value.trim();
    // Remove "Authorization:" prefix if present
    if (trimmed.toLowerCase().startsWith("authorization:"))
      trimmed = trimmed.substring(14).trim();
    
    return trimmed.toLowerCase().startsWith("bearer ");
  }
}
