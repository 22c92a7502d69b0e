/*
 * Records when Firefox launches start and finish, and turns those records into the fraction of the
 * last TRACKER_DURATION spent launching. FirefoxBrowserInstance.createDriver records a start
 * before it builds the driver and a finish in its finally block. Because that method is static
 * synchronized, start/finish pairs arrive one after another. Events are held in one concurrent
 * queue shared through INSTANCE. Old events are dropped only when a finish is recorded.
 */
package com.dalvinia.realbrowsers.model.browsers.firefox;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.NumberUtil;
import com.dalvinia.util.Duration;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * See FirefoxBrowserInstance for the mechanics.
 */
public class FirefoxLaunchTracker {
	
	public static FirefoxLaunchTracker getInstance(){
		return INSTANCE;
	}

	
	public void recordBrowserLaunchStart(long time){
		_events.add(new FirefoxLaunchEvent(time,FirefoxLaunchEventType.START));
	}
	
	public void recordBrowserLaunchEnd(long time){
		_events.add(new FirefoxLaunchEvent(time,FirefoxLaunchEventType.FINISH));
		trim(); // keep it small
	}
	
	/**
	 * Pairs each START with the next FINISH and adds up their spans, cut to the window. Example
	 * with a 60000 ms window: a START 70000 ms ago is moved to 60000 ms ago, and a FINISH 50000 ms
	 * ago adds 10000, giving about 0.167. A last START with no FINISH counts up to now.
	 */
	public synchronized float getFractionOfTimeInStartup(){
		// Takes a snapshot so that events added meanwhile do not change the loop.
		Object[] event_list=_events.toArray();
		if(event_list.length==0){
			return 0.0f;
		}
		FirefoxLaunchEvent[] events=new FirefoxLaunchEvent[event_list.length];
		System.arraycopy(event_list,0,events,0,event_list.length);
		
		long total_time_in_startup=0;
		long launch_start=System.currentTimeMillis()-TRACKER_DURATION;
		// Stays null until an event is seen; true after a START, false after a FINISH.
		Boolean launch_in_progress=null;
		for(int i=0;i<events.length;i++) {
			FirefoxLaunchEvent event = events[i];
			if(event._type.equals(FirefoxLaunchEventType.START)){
				
				// Launches that started before our interval are counted from the start of the interval.
				if(event._time < launch_start) {
					launch_start=System.currentTimeMillis()-TRACKER_DURATION ;								
					launch_in_progress = true;
				}
				else{
					launch_start=event._time;
					launch_in_progress = true; 
				}
			}
			else{ // is FINISH
				// A FINISH older than the window measures against the window start, so max(0, …)
				// makes it add nothing.
				total_time_in_startup = total_time_in_startup + Math.max(0, event._time - launch_start);
				launch_in_progress=false;
			}
		}
		
		// Still in a launch
		if(launch_in_progress!=null && launch_in_progress){
			total_time_in_startup = total_time_in_startup + (System.currentTimeMillis() - launch_start);
		}
		
		float fraction_in_launch=(float)total_time_in_startup / (float)TRACKER_DURATION;
		if(_debug_percent){
			Debug.log.out("FirefoxLaunchTracker.getFractionOfTimeInStartup() = " + NumberUtil.formatFractionAsPercent1DecimalDigit(fraction_in_launch));
		}
		return fraction_in_launch;
	}
	
	public int getNumberEventsTracked(){
		return _events.size();
	}
	
	/**
	 * Removes from the head while the head is older than the window. This relies on events being
	 * queued in time order.
	 */
	private void trim(){
		long too_old=System.currentTimeMillis()-TRACKER_DURATION;
		while(_events.peek()!=null && _events.peek()._time<too_old){
			_events.remove();
		}
	}
	
	private Queue<FirefoxLaunchEvent> _events=new ConcurrentLinkedQueue<FirefoxLaunchEvent>();
	public static final long TRACKER_DURATION = new Duration(60,Duration.Unit.SECONDS).toMilliSeconds();
	private static final FirefoxLaunchTracker INSTANCE = new FirefoxLaunchTracker();
	
	/**
	 * Read once when the class loads; turns on logging of each computed percentage.
	 */
	protected static boolean _debug_percent=DebugProperties.getDebugState("FirefoxLaunchTracker.percent");
}
