package com.aldelix.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named table of values that virtual users take their parameters from: each row gives one set
 * of values, each field (column) has a name. A field is referred to by a parameter id of the form
 * <code>dataset.field</code> (see {@link #createParameterId(String, String)}).
 * <p>
 * A reusable dataset starts over at its first row when all rows were used; a dataset that is not
 * reusable then stops the users that need another row.
 */
public class DataSet implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Separator between the dataset name and the field name in a parameter id.
    */
   public static final char PARAMETER_ID_SEPARATOR = '.';

   /**
    * Creates an empty dataset.
    *
    * @param name the name of the dataset
    * @param fields the names of its fields
    */
   public DataSet(final String name, final String... fields) {
      _name = name;
      _fields = fields.clone();
      touch();
   }

   /**
    * Copies a dataset (rows included).
    */
   public DataSet(final DataSet other) {
      _name = other._name;
      _fields = other._fields.clone();
      for (final String[] row : other._rows) {
         _rows.add(row.clone());
      }
      _reusable = other._reusable;
      _last_modified = other._last_modified;
   }

   public String getName() {
      return _name;
   }

   public void setName(final String name) {
      _name = name;
      touch();
   }

   /**
    * @return the names of the fields
    */
   public String[] getFieldNames() {
      return _fields.clone();
   }

   /**
    * @return the index of the field, or -1 when the dataset has no such field
    */
   public int getFieldIndex(final String field) {
      for (int i = 0; i < _fields.length; i++) {
         if (_fields[i].equals(field)) {
            return i;
         }
      }
      return -1;
   }

   public synchronized int getRowCount() {
      return _rows.size();
   }

   /**
    * @return a copy of the row
    */
   public synchronized String[] getRow(final int index) {
      return _rows.get(index).clone();
   }

   /**
    * @return the value of a field in a row
    */
   public synchronized String getValue(final int row, final String field) {
      final int index = getFieldIndex(field);
      if (index < 0) {
         throw new IllegalArgumentException("dataset " + _name + " has no field " + field);
      }
      return _rows.get(row)[index];
   }

   /**
    * @return whether the rows are used again from the first one when all were used
    */
   public boolean isReusable() {
      return _reusable;
   }

   /**
    * @return the time of the last change, in milliseconds since the epoch
    */
   public long getLastModified() {
      return _last_modified;
   }

   /**
    * @return the parameter id of a field of a dataset, e.g. "users.password"
    */
   public static String createParameterId(final String dataset, final String field) {
      return dataset + PARAMETER_ID_SEPARATOR + field;
   }

   /**
    * @return the dataset name of a parameter id (the part before its last separator), or null
    *         when the id has no separator
    */
   public static String getDatasetName(final String parameter_id) {
      final int split = parameter_id.lastIndexOf(PARAMETER_ID_SEPARATOR);
      return split < 0 ? null : parameter_id.substring(0, split);
   }

   /**
    * @return the field name of a parameter id (the part after its last separator)
    */
   public static String getFieldName(final String parameter_id) {
      return parameter_id.substring(parameter_id.lastIndexOf(PARAMETER_ID_SEPARATOR) + 1);
   }

   @Override
   public String toString() {
      return _name;
   }

   private void touch() {
      _last_modified = System.currentTimeMillis();
   }

   private String _name;

   private final String[] _fields;

   private final List<String[]> _rows = new ArrayList<String[]>();

   private boolean _reusable = true;

   private long _last_modified;
}
