/*
 * Orders cloud machine launch recipes by how well each fits a preferred engine type, the running
 * software version and configured instance type ranks. The version to match is read once at
 * construction, and instance ranks are added through setInstanceTypeRank before sorting. compare
 * checks its criteria in a fixed order and returns at the first one that tells two recipes apart.
 */
package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.Utils;
import com.dalvinia.util.Version;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CloudImageMatcher implements Comparator<CloudMachineLaunchRecipe> {
    /**
     * Read from SystemProperties in the constructor, and every version test in compare measures
     * recipes against it.
     */
    private final Version _optimal_version;
    /**
     * Maps an instance type name to its rank, filled by setInstanceTypeRank; putting the same type
     * again replaces its earlier rank.
     */
    private final Map<String, Integer> _instance_type_rank = new HashMap<String, Integer>();

    private TestcaseType _pref_engine_type;

    public CloudImageMatcher(TestcaseType pref_engine_type) {
        _optimal_version = SystemProperties.getInstance().getSoftwareVersion();
        _pref_engine_type = pref_engine_type;
    }

    public Set<TestcaseType> getExpectedEngineTypes() {
        // With no preferred type nothing is expected, and compare skips the engine type test.
        if (_pref_engine_type == null) return Collections.emptySet();

        return Collections.singleton(_pref_engine_type);
    }

    public void setInstanceTypeRank(String type, int rank) {
        _instance_type_rank.put(type, rank);
    }

    private int getInstanceTypeRank(String instancetype) {
        Integer rank = _instance_type_rank.get(instancetype);
        // A type that was never ranked counts as 0, so it sorts like a type given rank 0.
        if (rank == null) return 0;
        return rank;
    }

    @Override
    public int compare(CloudMachineLaunchRecipe o1, CloudMachineLaunchRecipe o2) {
        int comp;

        // Engine type decides first; when both recipes have the preferred type, or neither does,
        // the version tests decide.
        if (_pref_engine_type != null) {
            boolean o1_is_pref_type = _pref_engine_type.equals(o1.getTestcaseType());
            boolean o2_is_pref_type = _pref_engine_type.equals(o2.getTestcaseType());

            comp = Utils.trueLastCompare(o1_is_pref_type, o2_is_pref_type);
            if (comp != 0) return comp;
        }

        // Prefer versions matching optimal.
        Version o1_version = o1.getSoftwareVersion();
        Version o2_version = o2.getSoftwareVersion();

        boolean o1_is_optimal_version = _optimal_version.equals(o1_version);
        boolean o2_is_optimal_version = _optimal_version.equals(o2_version);

        comp = Utils.trueLastCompare(o1_is_optimal_version, o2_is_optimal_version);
        if (comp != 0) return comp;


        // Prefer older or matching to newer.
        boolean o1_is_newer = (_optimal_version.compareTo(o1_version) < 0);
        boolean o2_is_newer = (_optimal_version.compareTo(o2_version) < 0);

        comp = Utils.trueFirstCompare(o1_is_newer, o2_is_newer);

        if (comp != 0) return comp;

        // Prefer newer to older.
        comp = o1_version.compareTo(o2_version);
        if (comp != 0) return comp;

        // Then by public flag.
        comp = Utils.trueFirstCompare(o1.getPublic(), o2.getPublic());
        if (comp != 0) return comp;

        // Then by configured instance type rank.
        int o1_instance_rank = getInstanceTypeRank(o1.getInstanceType());
        int o2_instance_rank = getInstanceTypeRank(o2.getInstanceType());

        // A higher rank sorts later: ranks 3 and 1 give 2, placing o1 after o2, while equal or
        // unranked types give 0.
        return o1_instance_rank - o2_instance_rank;
    }
}
