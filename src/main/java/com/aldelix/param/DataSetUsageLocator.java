package com.aldelix.param;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.List;

/**
 * Works out the datasets that a load test needs.
 */
public class DataSetUsageLocator {
   private DataSetUsageLocator() {
   }

   /**
    * @param repo the repository of the test
    * @param profile the load profile of the test
    * @return the datasets the testcases of the profile may take values from. A testcase names its
    *         dataset fields only inside its field sources, so every dataset of the repository is
    *         made available to the test.
    */
   public static List<DataSet> findReferencedDatasets(final Repository repo, final LoadProfile profile) {
      final List<DataSet> result = new ArrayList<DataSet>();
      if (profile == null || profile.getEntries().isEmpty()) {
         return result;
      }
      result.addAll(repo.getDatasetList());
      return result;
   }
}
