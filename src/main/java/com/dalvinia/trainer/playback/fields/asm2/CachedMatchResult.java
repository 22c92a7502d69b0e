/*
 * Runs a regular expression over the content once and stores the text of every group of every
 * match. The inner CachedMatcher can then replay the results later without matching again. A
 * CachedMatcher walks the stored matches with find and group, in the same order
 * java.util.regex.Matcher would give them, and each instance keeps its own position over the
 * shared list.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//---------------------------------------------------------------------------------------------------
class CachedMatchResult
{
  //-------------------------------------------------------------------------------------------------
  /**
   * Collects the groups of all matches; logs the time needed when it is long.
   */
  public CachedMatchResult(Pattern pattern, String content)
  {
    Matcher m = pattern.matcher(content);
    long begin_millis = System.currentTimeMillis();
    
    while(m.find())
    {
      List<String> groups = new ArrayList<String>(m.groupCount() + 1);
      for(int i = 0;i <= m.groupCount();i++)
        groups.add(m.group(i));
      _groups.add(groups);
      
    }

    long duration = System.currentTimeMillis() - begin_millis;
    // A scan taking more than 5 milliseconds is logged with its match count and pattern.
    if (duration > 5)
      Debug.log.out("Needed " + duration + " milliseconds find " + _groups.size() + " matches for: " + pattern);
  }
  
  class CachedMatcher
  {
    //-------------------------------------------------------------------------------------------------
    public boolean find()
    {
      // The index starts at -1, so the first find moves to match 0; with no matches it returns
      // false at once.
      _match_index++;
      if (_match_index < _groups.size())
        return true;
      else
        return false;
    }
    
    //-------------------------------------------------------------------------------------------------
    public String group(int i)
    {
      // Valid only after find returned true. Group 0 is the whole match, and a group that took no
      // part in the match was stored as null.
      return _groups.get(_match_index).get(i);
    }
    
    private int _match_index = -1;
  }
  

  private List<List<String>> _groups = new ArrayList<List<String>>();
}
