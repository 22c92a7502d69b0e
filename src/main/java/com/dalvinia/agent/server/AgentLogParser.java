package com.dalvinia.agent.server;

import com.aldelix.trainer.model.PlaybackError;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.collection.SampleIdWrapper;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Merges the log a server monitoring agent kept of a test into the test's result, filling in the samples that did
 * not arrive during the test. The log is a stream of serialized {@link SampleIdWrapper}s and
 * {@link PlaybackError}s; errors reached the result during the test and are skipped. A logged sample is added
 * unless its server's set already has a sample of the same elapsed time.
 */
public class AgentLogParser
{
	public AgentLogParser(File log, LoadtestResult result)
	{
		_log = log;
		_result = result;
	}

	/**
	 * Merges the log and marks the definitions of the servers it had samples of as merged.
	 */
	public void parse() throws IOException
	{
		try(ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(_log))))
		{
			while(true)
			{
				Object entry;
				try
				{
					entry = in.readObject();
				}
				catch(EOFException eof)
				{
					break;
				}
				catch(ClassNotFoundException e)
				{
					throw new IOException("unknown entry in agent log " + _log, e);
				}
				if(entry instanceof SampleIdWrapper)
					merge((SampleIdWrapper) entry);
				else if(!(entry instanceof PlaybackError))
					throw new IOException("unexpected entry in agent log " + _log + ": " + entry);
			}
		}
		synchronized(MetricStorageService.getModificationLock())
		{
			for(ServerMetricDefinition definition : _result.getDefinition().getServerDefinition().getServerMetricDefinitions())
				if(_known_times.containsKey(definition.getSetId()))
					definition.setMergeCompleted(Boolean.TRUE);
		}
	}

	private void merge(SampleIdWrapper wrapper)
	{
		synchronized(MetricStorageService.getModificationLock())
		{
			int set_id = wrapper.getSetId();
			IMetricSet set = _result.getMetricSetMap().getSet(set_id);
			ServerMetricDefinition definition = findDefinition(set_id);
			// Samples of sets the result does not know are not the test's.
			if(set == null || definition == null)
				return;
			int time_index = definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
			Set<Object> times = _known_times.get(set_id);
			if(times == null)
			{
				times = new HashSet<Object>();
				if(time_index >= 0)
					for(ISample sample : set.getSampleList())
						times.add(sample.getMetric(time_index));
				_known_times.put(set_id, times);
			}
			ISample sample = wrapper.getSample();
			if(time_index >= 0 && !times.add(sample.getMetric(time_index)))
				return;
			set.addSample(sample);
		}
	}

	private ServerMetricDefinition findDefinition(int set_id)
	{
		for(ServerMetricDefinition definition : _result.getDefinition().getServerDefinition().getServerMetricDefinitions())
			if(definition.getSetId() == set_id)
				return definition;
		return null;
	}

	private final File _log;
	private final LoadtestResult _result;
	private final Map<Integer, Set<Object>> _known_times = new HashMap<Integer, Set<Object>>();
}
