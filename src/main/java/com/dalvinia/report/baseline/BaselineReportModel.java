/*
 * Builds and caches the bandwidth figures for one load profile in a baseline report. Bandwidth
 * models are made for a single user and for each plateau of the profile's simulated test plan. The
 * plateau models feed a two-column metric set of users against outgoing bandwidth, and that set
 * backs the bandwidth requirement facade. Each of these is built lazily on first request and kept
 * in a field. settingsUpdated() rebuilds the models and drops the cached set and facade so they
 * are rebuilt from the new settings.
 */
package com.dalvinia.report.baseline;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.replay.NoTTG;
import com.aldelix.trainer.model.testplan.TestPlanSimulationRunner;
import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.report.baseline2.BaselineAnalysisSettings;
import com.dalvinia.report.baseline2.ProfileGoalsAnalysis;

import java.util.ArrayList;
import java.util.List;

public class BaselineReportModel {

    public BaselineReportModel(LoadProfile profile, BaselineAnalysisSettings settings) {
        _profile = profile;
        _settings = settings;
        // The order of these two definitions fixes the sample columns used in getMetricSet():
        // index 0 is total users and index 1 is outgoing bandwidth.
        _set_def = new MetricSetDefinition(0);
        _set_def.addDefinition(PredefinedMetricDefinition.TOTAL_USERS);
        _set_def.addDefinition(PredefinedMetricDefinition.BANDWIDTH_OUT);
    }

    public LoadProfile getProfile() {
        return _profile;
    }

    public void settingsUpdated() {
        createBandwidthAnalyses();
        _set = null;
        _bandwidth_analysis = null;
    }

    public String getName() {
        return _profile.getName();
    }

    public String getPeakUsers() {
        return NumberUtil.formatInteger(_profile.getEstimatedMaxUsers());
    }

    public String getBandwidthRequired() {
        return "???";
    }

    public boolean isZeroThinkTimeUsed() {
        for(LoadProfileEntry entry : _profile.getEntries()) {
            // Each generator is matched with equals() against a new NoTTG instance, and the first
            // match ends the search; a profile with no entries gives false.
            if (entry.getThinkTimeGenerator().equals(new NoTTG())) return true;
        }
        return false;
    }


    public BandwidthAnalysisModel getSingleUserAnalysis() {
        if (_single_user_analysis == null) createBandwidthAnalyses();
        return _single_user_analysis;
    }

    public BandwidthAnalysisModel getPeakUserAnalysis() {
        if (_user_analysis == null) createBandwidthAnalyses();
        // Returns the last model in plateau order. With no plateaus the list holds one model built
        // at the estimated maximum users, so an estimate of 50 gives a single 50-user model that
        // is also the one returned here.
        return _user_analysis.get(_user_analysis.size() - 1);
    }

    private void createBandwidthAnalyses() {
        // Each call replaces both the single-user model and the whole plateau list, so a caller
        // holding an earlier model or list keeps the old objects.
        _single_user_analysis = new BandwidthAnalysisModel(_profile, _settings.getRecordingBandwidth(_profile));
        _user_analysis = new ArrayList<BandwidthAnalysisModel>();
        long[] plateaus = TestPlanSimulationRunner.getPlateaus(_profile);
        long peak_users = _profile.getEstimatedMaxUsers();
        // Falling back to the estimated peak keeps the list non-empty, so getPeakUserAnalysis()
        // always has a last element to return.
        if (plateaus.length == 0) plateaus = new long[] { peak_users };
        for (long users : plateaus) {
            _user_analysis.add(new BandwidthAnalysisModel(_profile, users, _settings.getRecordingBandwidth(_profile)));
        }
    }

    public MetricSetDefinition getMetricSetDefinition() {
        return _set_def;
    }

    public IMetricSet getMetricSet() {
        if (_set == null) {
            _set = new MetricSet(_set_def);
            // This runs only while the set is built. A later settingsUpdated() clears this cached
            // set and the facade built from it, so both are rebuilt on the next request.
            createBandwidthAnalyses();
            for (BandwidthAnalysisModel plateau_data : _user_analysis) {
                // Sized for the two metrics in _set_def; one sample is added per plateau model, in
                // list order.
                ISample sample = new Sample(2);
                sample.setMetric(0, plateau_data.getTotalUsersValue());
                sample.setMetric(1, plateau_data.getTotalBandwidthValue());
                _set.addSample(sample);
            }
        }
        return _set;
    }

    public BandwidthRequirementAnalysisFacade getBandwidthRequirementAnalysis() {
        if (_bandwidth_analysis == null) {
            _bandwidth_analysis = new BandwidthRequirementAnalysisFacade(getMetricSetDefinition(), getMetricSet());
        }
        return _bandwidth_analysis;
    }

    public ProfileGoalsAnalysis getProfileGoalsAnalysis() {
        if (_goals_analysis == null) {
            _goals_analysis = new ProfileGoalsAnalysis(_profile);
        }
        return _goals_analysis;
    }

    private LoadProfile _profile;
    private BaselineAnalysisSettings _settings;
    private BandwidthAnalysisModel _single_user_analysis;
    private List<BandwidthAnalysisModel> _user_analysis;
    private MetricSetDefinition _set_def;
    private IMetricSet _set;
    private BandwidthRequirementAnalysisFacade _bandwidth_analysis;
    private ProfileGoalsAnalysis _goals_analysis;
}
