package com.aldelix.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the rows of datasets to the virtual users of one engine (or one replay). Each dataset
 * has its own cursor; every call of {@link #nextRow(String)} gives the next row. The rows are
 * copied when the provider is made, so later changes of the datasets do not affect it.
 */
public class ParameterSetProvider implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Creates a provider of the datasets that lets every dataset start over when its rows are used
    * up.
    */
   public ParameterSetProvider(final DataSet[] datasets) {
      this(Arrays.asList(datasets), false);
   }

   /**
    * @param datasets the datasets
    * @param enforce_exhaustion whether a dataset that is not reusable ends with a
    *           {@link DatasetExhaustedError} when its rows are used up (otherwise it starts over)
    */
   public ParameterSetProvider(final Collection<? extends DataSet> datasets, final boolean enforce_exhaustion) {
      _enforce_exhaustion = enforce_exhaustion;
      for (final DataSet dataset : datasets) {
         final List<String[]> rows = new ArrayList<String[]>();
         synchronized (dataset) {
            for (int i = 0; i < dataset.getRowCount(); i++) {
               rows.add(dataset.getRow(i));
            }
         }
         _sources.put(dataset.getName(), new RowSource(dataset.getFieldNames(), rows, dataset.isReusable()));
      }
   }

   private ParameterSetProvider(final Map<String, RowSource> sources, final boolean enforce_exhaustion) {
      _enforce_exhaustion = enforce_exhaustion;
      _sources.putAll(sources);
   }

   /**
    * Makes one provider for each engine of a test. The rows of a dataset that is not reusable are
    * dealt out among the providers (row 1 to the first, row 2 to the second...), so no row is used
    * twice in the test; a reusable dataset is dealt out the same way when it has a row for each
    * provider, and given whole to each provider otherwise.
    *
    * @param datasets the datasets of the test
    * @param count the number of providers
    * @return the providers; they end a dataset that is not reusable when its share is used up
    */
   public static ParameterSetProvider[] createProviders(final Collection<? extends DataSet> datasets, final int count) {
      final List<Map<String, RowSource>> shares = new ArrayList<Map<String, RowSource>>(count);
      for (int i = 0; i < count; i++) {
         shares.add(new LinkedHashMap<String, RowSource>());
      }
      for (final DataSet dataset : datasets) {
         final List<String[]> rows = new ArrayList<String[]>();
         synchronized (dataset) {
            for (int i = 0; i < dataset.getRowCount(); i++) {
               rows.add(dataset.getRow(i));
            }
         }
         final boolean deal = !dataset.isReusable() || rows.size() >= count;
         for (int i = 0; i < count; i++) {
            final List<String[]> share;
            if (deal) {
               share = new ArrayList<String[]>();
               for (int row = i; row < rows.size(); row += count) {
                  share.add(rows.get(row));
               }
            } else {
               share = rows;
            }
            shares.get(i).put(dataset.getName(), new RowSource(dataset.getFieldNames(), share, dataset.isReusable()));
         }
      }
      final ParameterSetProvider[] providers = new ParameterSetProvider[count];
      for (int i = 0; i < count; i++) {
         providers[i] = new ParameterSetProvider(shares.get(i), true);
      }
      return providers;
   }

   /**
    * @return a provider with the same rows and cursor positions, whose cursors move on their own
    */
   public synchronized ParameterSetProvider createIndependantCopy() {
      final Map<String, RowSource> copies = new LinkedHashMap<String, RowSource>();
      for (final Map.Entry<String, RowSource> entry : _sources.entrySet()) {
         copies.put(entry.getKey(), entry.getValue().copy());
      }
      return new ParameterSetProvider(copies, _enforce_exhaustion);
   }

   /**
    * @return the index of a field in the rows of a dataset, or -1 when the dataset has no such
    *         field
    * @throws UnresolvableFieldError when the provider has no such dataset
    */
   public synchronized int getFieldIndex(final String dataset, final String field) {
      return getSource(dataset).getFieldIndex(field);
   }

   /**
    * Gives the next row of a dataset.
    *
    * @return the row (a copy)
    * @throws UnresolvableFieldError when the provider has no such dataset
    * @throws DatasetExhaustedError when the dataset may not start over and its rows are used up
    * @throws OutOfDataError when the dataset has no rows
    */
   public synchronized String[] nextRow(final String dataset) throws OutOfDataError {
      final RowSource source = getSource(dataset);
      if (source._rows.isEmpty()) {
         if (!source._reusable && _enforce_exhaustion) {
            throw new DatasetExhaustedError(dataset);
         }
         throw new OutOfDataError("dataset " + dataset + " has no rows");
      }
      if (source._cursor >= source._rows.size()) {
         if (!source._reusable && _enforce_exhaustion) {
            throw new DatasetExhaustedError(dataset);
         }
         source._cursor = 0;
      }
      return source._rows.get(source._cursor++).clone();
   }

   private RowSource getSource(final String dataset) {
      final RowSource source = _sources.get(dataset);
      if (source == null) {
         throw new UnresolvableFieldError("no dataset " + dataset);
      }
      return source;
   }

   /**
    * The rows of one dataset and the position of the next one.
    */
   private static class RowSource implements Serializable {
      private static final long serialVersionUID = 1L;

      RowSource(final String[] fields, final List<String[]> rows, final boolean reusable) {
         _fields = fields;
         _rows = rows;
         _reusable = reusable;
      }

      RowSource copy() {
         final RowSource copy = new RowSource(_fields, _rows, _reusable);
         copy._cursor = _cursor;
         return copy;
      }

      int getFieldIndex(final String field) {
         for (int i = 0; i < _fields.length; i++) {
            if (_fields[i].equals(field)) {
               return i;
            }
         }
         return -1;
      }

      final String[] _fields;
      final List<String[]> _rows;
      final boolean _reusable;
      int _cursor = 0;
   }

   private final Map<String, RowSource> _sources = new LinkedHashMap<String, RowSource>();

   private final boolean _enforce_exhaustion;
}
