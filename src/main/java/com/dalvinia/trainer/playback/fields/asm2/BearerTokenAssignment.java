/*
 * Binds a header field to a bearer-token data source that reads an existing variable. The
 * assignment has no prerequisites and reports no dependent fields, so configureField can run on
 * its own. Equality and hashing use only the variable name and the target field, so two
 * assignments for the same field and variable count as duplicates whatever extractor they hold.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.BearerTokenValueDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collections;
import java.util.Set;

/**
 *  Assignment for OAuth2 Bearer Token fields.
 *  Configures the field with a BearerTokenValueDataSource bound to an existing variable.
 */
public class BearerTokenAssignment extends Assignment
{
  public BearerTokenAssignment(FieldFacade target_field, String existing_variable_name, HttpExtractor source_extractor)
  {
    _target_field = target_field;
    _existing_variable_name = existing_variable_name;
    _source_extractor = source_extractor;
  }
  
  @Override
  public void configureField(AssignmentContext context)
  {
    // Each call builds a fresh initializer context tagged with the ASM author and a new data
    // source, so repeated calls never share one source instance.
    DataSourceInitializer init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.ASM);
    
    context.setFieldSource(new BearerTokenValueDataSource(init, _existing_variable_name), false);
  }
  
  @Override
  public void initalizeSourcePrerequisites(AssignmentContext context)
  {
    // No special prerequisites needed - creates new data source
  }
  
  @Override
  public Set<FieldFacade> getDependancies()
  {
    return Collections.emptySet();
  }
  
  @Override
  public int hashCode()
  {
    // XOR of the two hashes covers exactly the two members that equals compares. A null variable
    // name or field throws NullPointerException here and in equals.
    return _existing_variable_name.hashCode() ^ _target_field.hashCode();
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
      
    if (obj instanceof BearerTokenAssignment == false)
      return false;
    
    BearerTokenAssignment other = (BearerTokenAssignment)obj;
    
    if (_existing_variable_name.equals(other._existing_variable_name) == false)
      return false;
      
    if (_target_field.equals(other._target_field) == false)
      return false;
    
    return true;
  }
  
  private final FieldFacade _target_field;
  private final String _existing_variable_name;
  private final HttpExtractor _source_extractor;
}
