package com.aldelix.param;

/**
 * Thrown when a dataset that may not be reused has handed out all its rows.
 */
public class DatasetExhaustedError extends OutOfDataError {
   private static final long serialVersionUID = 1L;

   /**
    * @param dataset_name the name of the exhausted dataset
    */
   public DatasetExhaustedError(final String dataset_name) {
      super("dataset " + dataset_name + " has no rows left");
      _dataset_name = dataset_name;
   }

   public String getDatasetName() {
      return _dataset_name;
   }

   private final String _dataset_name;
}
