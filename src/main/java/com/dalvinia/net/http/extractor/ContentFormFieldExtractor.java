/*
 * Finds the Nth tag in a response body that has an attribute value exactly equal to a field name,
 * and stores that tag's VALUE attribute in a user variable. The instance extractData can build the
 * field name at run time by splicing a user variable's bytes over a fixed fragment of the stored
 * name. It then passes that name to the static extractData, which calls locateFieldValue to scan
 * the content. The static getFieldValue methods run the same search but return a copy of the value
 * instead of writing user state. Description, string and priority methods report the
 * configuration, and a dynamically named extractor reports its source variable as its dependant
 * variable.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.EntityDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;

/**
 * Implements an extractor that pulls a named field from form content.
 *
 */
@Deprecated
public class ContentFormFieldExtractor extends BaseExtractor
    implements Serializable
{
  private byte[] _field_name = null;
  private String _variable_name = null;
  /**
   * Count of exact name matches to step through; locateFieldValue returns the value belonging to
   * the last one counted, so 1 selects the first match.
   */
  private final int _match_index;
  private String _dynamic_name_part = null;

  /**
   * Byte form of _dynamic_name_part, set only by the five-argument constructor; extractData
   * overwrites exactly this many bytes of the name.
   */
  private byte[] _dynamic_name_part_bytes = null;

  private String _dynamic_name_variable = null;
  /**
   * Offset of the dynamic fragment within _field_name, found by the five-argument constructor.
   */
  private int _dynamic_name_part_index = 0;

  public static final String VALUE = "VALUE";
  public static final byte[] FORM_TAG = "FORM".getBytes();
  public static final byte[] ACTION_ATTRIB = "action".getBytes();

  /**
   * Attribute name read from the enclosing tag of each exact match.
   */
  public static final byte[] VALUE_ATTRIB = VALUE.getBytes();

  private static final IVariableDecoder FORM_FIELD_DECODER = EntityDecoder
      .suggestDecoder(URLEncoder.FORM_URL_ENCODER);

  /**
   * Decoder handed to captureVariable when the located value bytes are stored.
   */
  private static final IVariableDecoder RAW_HTML_DECODER = EntityDecoder
      .suggestDecoder(IVariableDecoder.NULL_DECODER);

  public ContentFormFieldExtractor(byte[] field_name, String variable_name, int match_count)
  {
    _field_name = field_name;
    _variable_name = variable_name;
    _match_index = match_count;
  }

  public ContentFormFieldExtractor(byte[] field_name, String variable_name, int match_count,
      String dynamic_name_part, String dynamic_name_variable)
  {
    _field_name = field_name;
    _variable_name = variable_name;
    _match_index = match_count;
    _dynamic_name_part = dynamic_name_part;
    if (dynamic_name_part != null)
    {
      _dynamic_name_part_bytes = dynamic_name_part.getBytes();
      // Records where the fragment first occurs in the field name, so extractData can swap that
      // same span on every call.
      _dynamic_name_part_index = ByteArrayUtils.findSubarray(_field_name, 0, _field_name.length,
          _dynamic_name_part_bytes);
    }
    _dynamic_name_variable = dynamic_name_variable;
  }

  @Override
  public boolean requiresContent()
  {
    return true;
  }

  @Override
  public void extractData(HttpRequest request, HttpResponse response, UserState user,
      DataSourceAssembler assembler) throws ExtractorSourceNotFoundException, OutOfDataError
  {
    byte[] field_name;
    if (_dynamic_name_part == null)
    {
      field_name = _field_name;
    }
    else
    {
      // Replacement bytes for the dynamic fragment are read from user state on every call.
      byte[] dyn_name_fragment = user.getVariable(_dynamic_name_variable);
      // When the lengths agree, the span is overwritten in a private copy so the shared
      // _field_name is not altered; otherwise the array returned by replace is used because the
      // name's length changes. Example: name item_ab with fragment ab at 5 and variable cd gives
      // item_cd through the copy, while variable xyz takes the other branch.
      if (dyn_name_fragment.length == _dynamic_name_part_bytes.length)
      {
        field_name = ByteArrayUtils.copy(_field_name);
        ByteArrayUtils.replace(field_name, _dynamic_name_part_index, _dynamic_name_part_bytes.length,
            dyn_name_fragment);
      }
      else
      {
        field_name = ByteArrayUtils.replace(_field_name, _dynamic_name_part_index,
            _dynamic_name_part_bytes.length, dyn_name_fragment);
      }
    }
    extractData(response, field_name, _match_index, user, _variable_name);
  }

  @Override
  public CharSequence getDescription()
  {
    String input_name_desc = new String(_field_name);

    // The data sources built for the description share one initializer derived from this
    // extractor.
    DataSourceInitializer dsinit = DataSourceInitializer.upgradeTag(this);

    if (_dynamic_name_part != null)
    {
      input_name_desc = TextFactory.getText("ContentFormField.dyn_name_description",
          new Object[] { input_name_desc, new String(_dynamic_name_part),
              new UserStateSource(dsinit, _dynamic_name_variable) });
    }

    return TextFactory.getText("ContentFormField.description", new Object[] { _match_index,
        VALUE, input_name_desc, new UserStateSource(dsinit, _variable_name) });
  }

  /**
   * Throws when the response has no body buffer or the buffer has no array, and locateFieldValue
   * throws when the name is absent. Only the first getDataLength bytes of the peeked array are
   * searched.
   */
  public static void extractData(HttpResponse response, byte[] field_name, int match_count,
      UserState userstate, String variable_name) throws ExtractorSourceNotFoundException
  {
    ByteArrayBuffer response_content = response.getContent();
    if (response_content == null)
      throw new ExtractorSourceNotFoundException("Response has no body");
    byte[] content = response_content.peekByteArray();
    if (content == null)
      throw new ExtractorSourceNotFoundException("Response body has no content");
    int length = response_content.getDataLength();

    SearchResult result = locateFieldValue(content, length, field_name, match_count);

    if (result == null)
    {
      // A matched tag without a VALUE attribute sets the variable to empty data.
      userstate.setVariable(variable_name, ByteArrayUtils.EMPTY_DATA);
    }
    else
    {
      userstate.captureVariable(variable_name, content, result._match_start, result.length(),
          RAW_HTML_DECODER);
    }

    if (_debug_show_extraction)
    {
      Debug.log.out("ContentFormFieldExtractor.extractData() - extracted value '"
          + (result == null ? "" : result.getString(content)) + "' from field "
          + new String(field_name) + " into " + variable_name);
    }
  }

  public static byte[] getFieldValue(byte[] content, int length, byte[] field_name)
      throws ExtractorSourceNotFoundException
  {
    return getFieldValue(content, length, field_name, 1);
  }

  /**
   * Accepts only hits where the attribute value parsed at that offset starts there and has exactly
   * the name's length, so a name that is just part of a longer value is skipped. Each accepted hit
   * that has an enclosing tag decrements match_count and records that tag's VALUE, which may be
   * null. Throws once no further occurrence exists, so asking for more matches than the page holds
   * fails rather than returning the last one.
   */
  public static SearchResult locateFieldValue(byte[] content, int content_length,
                                              byte[] field_name, int match_count) 
    throws ExtractorSourceNotFoundException
  {
    int found = -1;
    SearchResult value_result = null;
    // As a do-while, the body runs at least once. A match_count of 0 or less therefore returns
    // after the first occurrence: its VALUE if that occurrence is an exact match inside a tag,
    // otherwise null.
    do
    {
      // Starting at -1 and incrementing before each search begins the first search at 0 and moves
      // each later search past the previous hit.
      found++;
      found = ByteArrayUtils.findSubarray(content, found, content_length - found, field_name);

      if (found < 0)
      {
        throw new ExtractorSourceNotFoundException("Could not find source input tag for form field "
            + new String(field_name));
      }
      SearchResult found_name = TextContentParser.getAttributeValue(content, content_length, found,
          false);
      if (found_name != null)
      {
        if (found_name._match_start == found && found_name.length() == field_name.length)
        {
          // find enclosing tag, then its VALUE attribute
          SearchResult input_tag = TextContentParser.enclosingTag(content, content_length, found);
          if (input_tag != null)
          {
            value_result = TextContentParser.getAttributeValue(content, input_tag, VALUE_ATTRIB);
            // Moves the cursor past the value so the next search starts after it.
            if (value_result != null && value_result._match_end > found)
              found = value_result._match_end;
            match_count--;
          }
        }
        else
        {
          // For a partial hit, jumps to the last place the name could start inside the parsed
          // value, never moving backwards. Example: a value ending at 30 with a 5-byte name sets
          // found to 25, and the next search starts at 26.
          found = Math.max(found, found_name._match_end - field_name.length);
        }
      }
    }
    while (match_count > 0);

    return value_result;
  }

  /**
   * Returns a fresh copy of the value bytes, or EMPTY_DATA when the matched tag lacks VALUE.
   */
  public static byte[] getFieldValue(byte[] content, int content_length, byte[] field_name,
                                     int matches)
      throws ExtractorSourceNotFoundException
  {
    SearchResult value_result = locateFieldValue(content, content_length, field_name, matches);
    return (value_result == null) ? ByteArrayUtils.EMPTY_DATA : ByteArrayUtils
        .copy(content, value_result._match_start, value_result.length());
  }

  @Override
  public String getVariableName()
  {
    return _variable_name;
  }

  public byte[] getFieldName()
  {
    return _field_name;
  }

  public boolean isDynamicallyNamedField()
  {
    if (_dynamic_name_part != null)
      return true;
    else
      return false;
  }

  @Override
  public String toString()
  {
    return new StringBuilder("ContentFormFieldExtractor").append(getSuperString()).toString();
  }

  @Override
  public String getSuperString()
  {
    String base;
    if (_dynamic_name_part == null)
    {
      base = new StringBuilder(", extract field '").append(new String(_field_name)).append(
          "' into user variable '").append(_variable_name).append("'").toString();
    }
    else
    {
      base = new StringBuilder(", extract field '").append(new String(_field_name)).append("' (")
          .append(_dynamic_name_part).append("<--").append(_dynamic_name_variable).append(
              ") into user variable '").append(_variable_name).append("'").toString();
    }
    return new StringBuilder(base).append(super.getSuperString()).toString();
  }

  @Override
  public int getPriority()
  {
    // A dynamic extractor reports a fixed priority of 1000 instead of the inherited one.
    if (_dynamic_name_part == null)
      return super.getPriority();
    return 1000;
  }

  @Override
  public String getDependantVariable()
  {
    // Null for a fixed-name extractor.
    return _dynamic_name_variable;
  }

  private static final long serialVersionUID = -947777807736882187L;

  @Override
  public Actor replaceReferences(DataSourceReplacementContext references)
  {
    // Returns this instance unchanged, whatever the replacement context holds.
    return this;
  }

}
