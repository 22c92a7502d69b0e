/*
 * Holds a browser testcase as a tree of steps under one root step, along with its name, metadata,
 * default page duration goal, last replay and recording. Counting, duration estimates, data source
 * scans and replacement walk the root's top-level children. Structural edits are made with a
 * modification builder and applied through commit, which validates the result before swapping the
 * root and notifying change listeners. Listeners are transient and rebuilt on deserialization, and
 * readObject also moves values from deprecated fields into their current ones.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.steps.BaseStep;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.steps.ToStepID;
import com.dalvinia.realbrowsers.model.steps.ToSteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.realbrowsers.recording.RealBrowserRecording;
import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReference;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.extended.ExtendedWptObjectOutputStream;
import com.dalvinia.repository.storage.UuidItemId;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.ResourceMetadata;
import com.dalvinia.util.SerializationUtils;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 	A browser testcase that manages a list of steps. 
 * 
 */
public class SteppedTestcase implements BrowserTestcase, Serializable, RepositoryItemReferrer, ToSteppedTestcase, ToStep{
	
	/**
	 * Starts with the system default duration goal and a root holding one placeholder go-to-URL
	 * step.
	 */
	public SteppedTestcase(){
		initDefaultDurationGoal();
		_root_step = new CompoundStep(new SingleActionStep(new GotoUrlAction("Enter starting URL")));
	}
	
	/**
	 * Uses the given root and goal as they are. A null goal is filled in later by
	 * getDefaultDurationGoal.
	 */
	public SteppedTestcase(CompoundStep root_step, PageDurationGoal default_duration_goal){
		_root_step = root_step;
		_default_duration_goal=default_duration_goal;
	}
	
	@Deprecated
	public SteppedTestcase(ArrayList<Step> steps, PageDurationGoal default_duration_goal){
		this(new CompoundStep(steps), default_duration_goal);
	}

	/**
	 * A positive system page goal becomes a PageDurationGoal. Zero or a negative value becomes
	 * NoPageDurationGoal.
	 */
	private void initDefaultDurationGoal(){
		SystemProperties sysprops = SystemProperties.getInstance();
		int page_goal = sysprops.getDefaultPageDurationGoal();
		
		if(page_goal>0){
			setDefaultDurationGoal(new PageDurationGoal(page_goal));
		}
		else{
			setDefaultDurationGoal(new NoPageDurationGoal());
		}
	}
	
	@Override
	public List<Step> getChildSteps(){
		// Are we missing the root step? Build it from the old step list if there is one.
		if(_root_step ==null){
			if(_steps!=null){
				_root_step=new CompoundStep(_steps);
			}
			else{
				_root_step=new CompoundStep();
			}
		}
		
		return _root_step.getChildSteps();
	}

	public Step getStep(ToStepID step_id) {
		return toStep().getStep(step_id);
	}
	
	/**
	 * Reads _root_step directly. It is getChildSteps that builds a missing root.
	 */
	public boolean contains(ToStepID s){
		return _root_step.contains(s);
	}

	@Override
	public String getName(){
		return _name;
	}



	@Override
	public void setName(String name){
		_name=name;
		
	}
	
	@Override
	public ResourceMetadata getMetadata() {
		// Created on demand, so callers never get null.
		if(_metadata==null){
			_metadata=new ResourceMetadata();
		}
		return _metadata;
	}
	
	@Override
	public Object deepClone() throws CloneNotSupportedException
	{
		// Copies by serializing, so readObject runs on the copy and gives it a fresh dispatcher
		// with no listeners.
		return SerializationUtils.copy(this);
	}
	
	@Override
	public int getNumberPages() {
		// Counts only the root's direct children, not nested steps.
		return getChildSteps().size();
	}
	
	@Override
	public void prepareForTest() {
	}
	
	
	@Override
	public boolean hasDataSourceAuthor(Object author){
		// A set means a data source reached through several steps is checked once. Sources with a
		// null source, metadata or author are skipped.
		HashSet<DataSource<RealBrowser>> sources=new HashSet<DataSource<RealBrowser>>();
		getDatasources(sources);
		for(DataSource<RealBrowser> source : sources){
			if(source!=null
					&& source.getMetaData()!=null
					&& source.getMetaData().getAuthor()!=null
					&& source.getMetaData().getAuthor().equals(author)
					){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public long estimateDuration(double speed, double original_speed, ThinkTimeGenerator generator) {
		long duration=0;
		for(Step step : getChildSteps()){
			if(step instanceof SingleActionStep && step.getAction() instanceof ThinkAction){
				duration = duration + ((ThinkAction)step.getAction()).getDuration().toMilliSeconds();
			}
			else{
				duration = duration + 50; // synthetically add in the duration of the playback.
			}
		}
		return duration;
	}

	@Override
	public int getNumberStats() {
		int number_pages=0;
		for(Step step : getChildSteps()){
			if(step.isMetricsEnabled()){
				number_pages++;
			}
		}
		return number_pages;
	}


	@Override
	public boolean lastReplayIsSuccessful() {
		// True only when a replay is stored and its error list is empty.
		if(_replay==null){
			return false;
		}
		
		if(_replay.getErrors().size()==0){
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean scanForProContent() {
		return true;
	}
	
	@Override
	public boolean getProContentSupport() {
		return true;
	}
	

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
		for(Step step : getChildSteps()){
			step.getDatasources(sources);
		}
	}


	@Override
	public PageDurationGoal getDurationGoal(Object element){
		if(!(element instanceof Step)){
			throw new IllegalArgumentException("Element must be a Step. Received a "+element.getClass().getSimpleName());
		}
		
		PageDurationGoal goal=((Step)element).getDurationGoal();
		if(goal==null){
			return getDefaultDurationGoal();
		}
		else{
			return goal;
		}
	}
	
	@Override
	public PageDurationGoal getDefaultDurationGoal(){
		// Can be null after the two-argument constructor, so the default is built on first use.
		if(_default_duration_goal==null){
			initDefaultDurationGoal();
		}
		return _default_duration_goal;
	}
	
	@Override
	public void setDefaultDurationGoal(PageDurationGoal goal){
		_default_duration_goal=goal;
	}
	
	
	/**
	 * Creates a builder for modifications to the root step.
	 * @return a SteppedTestcaseModificationBuilder object.
	 */
	public SteppedTestcaseModificationBuilder newModificationBuilder(){
		return new SteppedTestcaseModificationBuilder(toStep());
	}
	
	/**
	 * Builds a new root from the modification against the current root. If validation fails, the
	 * current root stays in place with its invalid ids repaired, and the call throws. Otherwise
	 * the root is replaced before listeners are told, so they see the new tree.
	 */
	public void commit( Modification<Step> modification){
		Step new_root = SteppedTestcaseModificationBuilder.modify(modification, _root_step);
		if(Steps.validate(new_root) == false){
			BaseStep.repairInvalidIds(_root_step);
			throw new IllegalArgumentException("The result of this modification did not pass validation. "
					+ "If this keeps happening with the same testcase, consider reporting it as a bug.");
		}
		_root_step = new_root;
		
		_listener.stepsEdited(modification);
	}
	
	
	/**
	 * Appends the step after the root's existing children through the same builder and commit
	 * path, so it is validated and listeners are notified.
	 */
	public void addStep(Step new_step) {
		SteppedTestcaseModificationBuilder modification = newModificationBuilder();
		modification.modifyStructure(Modifications.<Step>append(Collections.<Step>singletonList(new_step)));
		commit(modification);
	}
	
	/**
	 * 	Calls the interface to highlight the steps. Use this
	 * 	to draw the user's attention to specific steps.
	 */
	public void bringUserAttentionToSteps(Set<Step> steps){
		_listener.bringUserAttentionToSteps(steps);
	}
	
	public BrowserTestcaseReplay getLastReplay() {
		return _replay;
	}
	
	/**
	 * @see #getLastReplay()
	 * @param last_replay
	 */
	public void setLastReplay(BrowserTestcaseReplay last_replay) {
		// Deletes the previous replay's resources before replacing it. Passing null clears the
		// stored replay.
		if(_replay!=null) {
			_replay.deleteResources();
		}
		
		_replay=last_replay;
	}
	
	@Override
	public boolean isUseNewBrowserForEachRepeat() {
		return _use_new_browser_each_repeat;
	}
	
	@Override
	public void setUseNewBrowserForEachRepeat(boolean use_new) {
		_use_new_browser_each_repeat = use_new;
	}
	
	/**
	 * Field initializers do not run when an object is deserialized, so the transient dispatcher
	 * and listener must be rebuilt here, or later commits would fail on a null listener.
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		
		_listener_manger = new MethodDispatcher(SteppedTestcaseChangeListener.class);
		_listener = (SteppedTestcaseChangeListener) MethodDispatcher.getImplementation(_listener_manger);
		
		// Moves the deprecated UUID into _id and clears it, so it is not carried forward on the
		// next save.
		if(_testcase_id!=null) {
			_id = new UuidItemId(_testcase_id);
			_testcase_id=null;
		}
		
		// Loads the replay from the deprecated repository reference into _replay, deletes the
		// stored reference and clears the field.
		if(_last_replay!=null) {
			_replay=_last_replay.getItem();
			_last_replay.delete();
			_last_replay=null;
		}
	}
	
	/**
	 * When writing to an extended stream, default serialization is wrapped in
	 * startObject/finishObject calls on that stream's context.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException, ClassNotFoundException {
		if(stream instanceof ExtendedWptObjectOutputStream) {
			((ExtendedWptObjectOutputStream)stream).getContext().startObject(this);
		}
		stream.defaultWriteObject();
		if(stream instanceof ExtendedWptObjectOutputStream) {
			((ExtendedWptObjectOutputStream)stream).getContext().finishObject(this);
		}
	}
	
	@Override
	public RepositoryItemID getId() {
		return _id;
	}
	
	
	/**
	 * Saves a reference to our recording.
	 * @param recording
	 */
	@Override
	public void setRecording(RealBrowserRecording recording){
		_recording = recording;
	}
	
	@Override
	public RealBrowserRecording getRecording(){
		return _recording;
	}

	/**
	 * A listener for changes made to this testcase and its steps.
	 * @param listener
	 */
	public void addSteppedTestcaseChangeListener(SteppedTestcaseChangeListener listener){
		_listener_manger.addTarget(listener);
	}
	
	/**
	 * @see #addSteppedTestcaseChangeListener(SteppedTestcaseChangeListener)
	 * @param listener
	 */
	public void removeSteppedTestcaseChangeListener(SteppedTestcaseChangeListener listener){
		_listener_manger.removeTarget(listener);
	}
	
	/**
	 * 	Scan all the steps and apply the needed
	 * 	replacements.
	 */
	@Override
	public void replaceDatasources(DataSourceReplacementContext replacement_context) {
		for(Step s : getChildSteps()){
			s.replaceDatasources(replacement_context);
		}
	}
	
	@Override
	public SteppedTestcase toSteppedTestcase() {
		return this;
	}

	
	@Override
	public StepID toStepID() {
		return toStep().toStepID();
	}

	@Override
	public Step toStep(){
		return _root_step;
	}


	/**
	 * Transient, because listeners belong to the running session; readObject rebuilds these two
	 * fields.
	 */
	private transient MethodDispatcher _listener_manger = new MethodDispatcher(SteppedTestcaseChangeListener.class);
	protected transient SteppedTestcaseChangeListener _listener = (SteppedTestcaseChangeListener) MethodDispatcher.getImplementation(_listener_manger);
	private String _name;
	@Deprecated
	private ArrayList<Step> _steps = new ArrayList<Step>();
	/**
	 * The single source of the step tree. commit replaces it as a whole.
	 */
	private Step _root_step = null;
	protected ResourceMetadata _metadata=new ResourceMetadata();
	private PageDurationGoal _default_duration_goal;
	private boolean _use_new_browser_each_repeat=true;
	private RealBrowserRecording _recording = null; 
	
	@Deprecated
	private RepositoryItemReference<BrowserTestcaseReplay> _last_replay;
	private BrowserTestcaseReplay _replay;
	
	@Deprecated
	private UUID _testcase_id;
	
	private RepositoryItemID _id=new UuidItemId();

	/**
	 * Changing this value would stop stored testcases from being read back.
	 */
	private static final long serialVersionUID = -6729908335803102880L;


}
