package com.aldelix.param;

import java.util.HashMap;
import java.util.Map;

/**
 * The dataset values of one virtual user. The first value asked for from a dataset takes the next
 * row of that dataset from the {@link ParameterSetProvider}; the user keeps that row until
 * {@link #startTestcase()} is called for its next testcase.
 */
public class ParameterProvider {
   /**
    * @param provider the provider of the dataset rows (shared by the users of an engine)
    */
   public ParameterProvider(final ParameterSetProvider provider) {
      _provider = provider;
   }

   /**
    * @return the provider of the dataset rows
    */
   public ParameterSetProvider getParameterSetProvider() {
      return _provider;
   }

   /**
    * @param parameter_id the id of a dataset field, e.g. "users.password" (see
    *           {@link DataSet#createParameterId(String, String)})
    * @return the value of the field in the current row of its dataset
    * @throws UnresolvableFieldError when the id names no known dataset field
    * @throws DatasetExhaustedError when a new row is needed and the dataset has none left
    */
   public synchronized String getValue(final String parameter_id) throws OutOfDataError {
      final String dataset = DataSet.getDatasetName(parameter_id);
      if (dataset == null) {
         throw new UnresolvableFieldError("not a dataset field: " + parameter_id);
      }
      final String field = DataSet.getFieldName(parameter_id);
      final int index = _provider.getFieldIndex(dataset, field);
      if (index < 0) {
         throw new UnresolvableFieldError("dataset " + dataset + " has no field " + field);
      }
      String[] row = _rows.get(dataset);
      if (row == null) {
         row = _provider.nextRow(dataset);
         _rows.put(dataset, row);
      }
      return row[index];
   }

   /**
    * Lets the next testcase of the user take new rows.
    */
   public synchronized void startTestcase() {
      _rows.clear();
   }

   private final ParameterSetProvider _provider;

   private final Map<String, String[]> _rows = new HashMap<String, String[]>();
}
