package com.dalvinia.util.usage;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts what was used during one session of the application: how often each feature was used,
 * and lists of values seen (browsers, servers, test lengths, user counts). It stays on this
 * machine.
 */
public class SessionLog {
   /**
    * Value logged when a value is not known.
    */
   public static final String UNKNOWN = "unknown";

   public static final int FEATURE_RECORD = 0;
   public static final int FEATURE_RECORD_FAIL = 1;
   public static final int FEATURE_RECORD_RB = 2;
   public static final int FEATURE_REPLAY = 3;
   public static final int FEATURE_REPLAY_SUCCESS = 4;
   public static final int FEATURE_REPLAY_WITH_DATASET = 5;
   public static final int FEATURE_REPLAY_RB = 6;
   public static final int FEATURE_REPLAY_RB_SUCCESS = 7;
   public static final int FEATURE_SRVAGENT = 8;
   public static final int FEATURE_CLOUDENG = 9;
   public static final int HAS_SUPPORTED_RB_BROWSER = 10;

   private static final int FEATURE_COUNT = 11;

   /**
    * Lists of values: 0 browsers (User-Agent), 1 servers, 2 test lengths in minutes, 3 user
    * counts.
    */
   private static final int LIST_COUNT = 4;

   public SessionLog() {
      _lists = new ArrayList<List<String>>(LIST_COUNT);
      for (int i = 0; i < LIST_COUNT; i++) {
         _lists.add(new ArrayList<String>());
      }
   }

   /**
    * Counts one more use of a feature.
    *
    * @param feature one of the FEATURE_ constants (or HAS_SUPPORTED_RB_BROWSER)
    */
   public synchronized void incrementFeatureCount(final int feature) {
      _feature_counts[feature]++;
   }

   /**
    * Adds a value to a list, once.
    */
   public void addListItem(final int list, final String item) {
      addListItem(list, item, true);
   }

   /**
    * Adds a value to a list.
    *
    * @param list the number of the list
    * @param item the value
    * @param unique whether the value is left out when the list already holds it
    */
   public synchronized void addListItem(final int list, final String item, final boolean unique) {
      final List<String> items = _lists.get(list);
      if (!unique || !items.contains(item)) {
         items.add(item);
      }
   }

   @Override
   public synchronized String toString() {
      final StringBuilder builder = new StringBuilder("SessionLog[features=");
      for (int i = 0; i < FEATURE_COUNT; i++) {
         builder.append(i == 0 ? "" : ",").append(_feature_counts[i]);
      }
      builder.append(" lists=").append(_lists).append(']');
      return builder.toString();
   }

   private final int[] _feature_counts = new int[FEATURE_COUNT];

   private final List<List<String>> _lists;
}
