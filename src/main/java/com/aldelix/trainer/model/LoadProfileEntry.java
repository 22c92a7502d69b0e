/*
 * Holds one weighted entry of a load profile: a testcase plus the replay settings (bandwidth,
 * think time, start mode, iteration delay, proxy, browser) applied to each virtual user that runs
 * it. Setters and readObject fill the fields, contentsEqual compares entries, and
 * createUserContext turns the stored values into a UserContext and NetworkContext for one virtual
 * user. prepareForTest must run before createUserContext, because it prepares the testcase and
 * loads the parallel mode that each new UserContext receives. Older serialized entries that stored
 * only the deprecated pacing value get a think time generator derived from it on reading.
 */
package com.aldelix.trainer.model;

import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.replay.NoTTG;
import com.aldelix.trainer.model.replay.RecordedTTG;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.hostname.HostnameResolverFactory;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.hostname.PerVuCachingResolverFactory;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentitySupplier;
import com.dalvinia.net.http.auth.ProxyAuthenticationStateFactory;
import com.dalvinia.net.http.auth.UncachedAuthenticationStateRegistry;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;

public class LoadProfileEntry implements Cloneable, Serializable {

	public enum StartMode {
		CONCURRENT, 
		RANDOM; 

		/**
		 * Looks up localized text by a key built from the constant, e.g.
		 * "LoadProfileEntry.RANDOM".
		 */
		public String toString() {
			return TextFactory.getText( "LoadProfileEntry." + name() );
		}
    }
	
	@Deprecated
	public enum Pacing { // keeping for reading older sessions
		CONSECUTIVE, RECORDED
	}
	
    public LoadProfileEntry( ITestcase t ) {
        if( t == null )
            throw new IllegalArgumentException( "Testcase must be defined" );
        _testcase = t;
    }

    /**
     * Object.clone gives a shallow copy, so the copy shares the testcase, think time generator,
     * proxy calculator and browser specification with this entry.
     */
    @Override
	public Object clone() throws CloneNotSupportedException {
        return super.clone();
	}
    
    public String getName() {
        return _testcase.getName();
    }

    public int getWeight() {
        return _user_distribution_weight;
    }
    
    public void setWeight( int weight ) {
        if ( weight <= 0 )
            throw new IllegalArgumentException( "Weight must be > 0" );
        _user_distribution_weight = weight;
    }
    
    public NetworkSpeedSetting getSpeed() {
    	// Browser testcases are never throttled, whatever bandwidth value is stored.
    	if ( _testcase instanceof BrowserTestcase) {
    		return NetworkSpeedSettingManager.UNLIMITED;
    	} else {
    		return NetworkSpeedSettingManager.getInstance().getSettingForValue( _bandwidth_BpS );
    	}
    }

    public void setSpeed( NetworkSpeedSetting speed ) {
    	// Stores the setting's download speed in bits per second; getSpeed maps that number back
    	// to a setting through the manager.
    	setSpeedBitsPerSecond( speed.getOldDownloadSpeedBitsPerSec() );
    }
    
    void setSpeedBitsPerSecond( int bits_per_second ) {
        _bandwidth_BpS = bits_per_second;
    }
    
    public ThinkTimeGenerator getThinkTimeGenerator() {
        return _think_time_generator;
    }
    
    public void setThinkTimeGenerator( ThinkTimeGenerator gen ) {
        _think_time_generator = gen;
    }

    public StartMode getStartMode() {
       return _startmode;
    }

    public void setStartMode( StartMode sm ) {
    	if ( sm == null )
    		throw new IllegalArgumentException( "Start mode must be defined" );
        _startmode = sm;
    }
    
    public int getIterationDelayMs() {
        return _iteration_delay_ms;
    }
    
    public void setDelayMs( int ms ) {
        _iteration_delay_ms = ms;
    }

	@Deprecated
    public String getRedirectHost() {
        return _redirect_host;
    }
    
    /**
     * Any value below 1, including 0 from a stream without this field, is replaced by
     * DEFAULT_MAX_REPEATS and stored, so the result is always at least 1.
     */
    public int getMaximumRepeats() {
    	if (_max_repeats < 1) {
    		_max_repeats = DEFAULT_MAX_REPEATS;
    	}
        return _max_repeats;
    }

    public void setMaximumRepeats(int max_repeats) {
        _max_repeats = max_repeats;
    }

  	@Deprecated
    public void setRedirectHost( String host ) {
    	Debug.log.out( "Warning: called deprecated setRedirectHost(" + host + ")" );
        _redirect_host = host;
    }
    
    public String getBrowser() {
        return _browser_user_agent;
    }

    public void setBrowser( String browser ) {
        _browser_user_agent = browser;
    }
    
    public void setProxyCalculator( iProxyAddressFactory proxy_calculator ) {
        _proxy_calculator = proxy_calculator;
    }
    
    public ITestcase getITestcase() {
        return _testcase;
    }

	/**
	 * Only the testcase (compared by identity), bandwidth, think time generator, start mode,
	 * redirect host, iteration delay and weight decide the result; browser, proxy, repeat limit
	 * and browser specification are not compared.
	 */
	public boolean contentsEqual(LoadProfileEntry entry) {
    	if ( _testcase != entry.getITestcase() )
    		return false;
    	if ( _bandwidth_BpS != entry._bandwidth_BpS )
    		return false;
    	if ( !_think_time_generator.equals( entry.getThinkTimeGenerator() ) )
    		return false;
    	if ( ! _startmode.equals( entry.getStartMode() ) )
    		return false;
    	
    	// we have conflicting redirect host values
    	if ( entry._redirect_host != null && _redirect_host == null ) 
    		return false;
    	if ( _redirect_host != null && entry._redirect_host == null ) 
    		return false;
    	if ( _redirect_host != null && ! _redirect_host.equals( entry._redirect_host ) ) 
    		return false;
    	if ( getIterationDelayMs() != entry.getIterationDelayMs() )
    		return false;
    	if (getWeight() != entry.getWeight()) {
    	    return false;
    	}
    	return true;
	}

	public void prepareForTest() {
	    _testcase.prepareForTest();
        // Captured here so that every user context created afterwards shares the same parallel
        // mode.
        _parallel_mode = SystemProperties.getInstance().getVUParallelMode();
	}
	
	/**
	 * Creates the UserContext for a virtual user, configuring its NetworkContext
	 * (hostname resolution, proxy authentication, bandwidth, host redirect and
	 * connection settings) from the testcase and the VU configuration.
	 */
	public UserContext createUserContext(VUConfigurationData config, ReplayMode replay_mode) {
	    // Without a configuration, hostnames are resolved through the local resolver factory.
	    HostnameResolverFactory hostfactory = LocalHostnameResolverFactory.INSTANCE;
	    if (config != null) {
	        hostfactory = config.getHostnameResolver();
	    }
		NetworkContext network_context = new NetworkContext(null, NetworkAddressFactory.getNextAddress(), hostfactory);

		if ( _testcase instanceof HTTPTestCase ) {
		    ProxyAuthenticationStateFactory proxyauth = null;
		    HTTPTestCase testcase = (HTTPTestCase)_testcase;
		    
		    if (testcase.useIdentitiesForProxies()) {
		        Map<String, Identity> ids = testcase.getIdentities();
		        if (!ids.isEmpty()) {
		            proxyauth = new UncachedAuthenticationStateRegistry( new IdentitySupplier<>(ids));
		        }
		    }
		    
		    if (proxyauth == null && _proxy_calculator.useProxy()) {
	            FixedIdentity id = _proxy_calculator.getProxyCredentials();
	            if (id != null) {
	                proxyauth = new UncachedAuthenticationStateRegistry( new IdentitySupplier<>(id));
	            }
	        }
		    network_context.setProxyCalculator(_proxy_calculator, proxyauth);
		}

		// The stored value is handed over as the limit in bits per second.
		network_context.getIncomingBandwidthThrottle().setBandwidthLimitbpS( _bandwidth_BpS );
		network_context.setHostRedirect( _redirect_host );

		// Connection limits, SNI, SSL preferences and receive buffer size come from the HTTP
		// testcase; other testcase types keep the NetworkContext defaults.
		if ( _testcase instanceof HTTPTestCase ) {
		    HTTPTestCase testcase = (HTTPTestCase)_testcase;
			network_context.setMaxConnectionsPerHost(testcase.getNumberConnectionsPerHost() );
			network_context.setDisableSNI(!testcase.getUseSNI());
			network_context.setSslConnectionPreferences(testcase.getSslConnectionPreferences());
			network_context.setSocketReceiveBufferSize(testcase.getSocketReceiveBufferSize());
		}
		
		if (config != null) {
	        network_context.setPreserveRawContent(config.getVuPreserveRawContent());
	        network_context.setSocketTimeout(config.getVuHttpTimeout());
	        network_context.setUseStrictSSLSecurityChecks(config.getUseStrictSslSecurityChecks());
	        network_context.setMaxIPConnectionAttemptsPerHostname(config.getMaxIPConnectionAttemptsPerHostname());
		}

		UserContext user_context = new UserContext(network_context, replay_mode);

		user_context.setBcRepeatDelay( _iteration_delay_ms );
		user_context.setParallelMode( _parallel_mode );
		user_context.setThinkTimeGenerator( _think_time_generator );
		// The hostname cache is reset between repeats only when each virtual user has its own
		// caching resolver.
		user_context.setResetHostnameCacheOnBcRepeat(hostfactory instanceof PerVuCachingResolverFactory);

        if (config != null) {
            user_context.setDynamicRedirectSupport(config.getDynamicRedirectSupport());
        }

		return user_context;
	}

	private void readObject(ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		// Field initializers do not run during deserialization, so any field missing from the
		// stream stays null or 0.
		stream.defaultReadObject();
		
		// Streams written before the generator existed leave it null; CONSECUTIVE pacing becomes
		// NoTTG, while RECORDED or a missing pacing value (null) becomes RecordedTTG.
		if ( _think_time_generator == null ) {
			if ( _pacing != null && _pacing != Pacing.RECORDED ) {
				_think_time_generator = new NoTTG();
			} else {
				_think_time_generator = new RecordedTTG();
			}
		}
	}

    public BrowserSpecification getBrowserSpecification() {
        return _browser_spec;
    }

    public void setBrowserSpecification( BrowserSpecification bc ) {
        _browser_spec = bc;
    }

	private StartMode _startmode = StartMode.RANDOM;
	
	/**
	 * @deprecated replaced with the think time generator
	 */
	private Pacing _pacing = Pacing.RECORDED; // need this for serialization

	private String _redirect_host = null;
	private String _browser_user_agent = null;
	private iProxyAddressFactory _proxy_calculator;
	private int _iteration_delay_ms = 5000;
	/**
	 * Initial bandwidth is the manager's default load test speed, read when the entry is
	 * constructed.
	 */
	private int _bandwidth_BpS = NetworkSpeedSettingManager.getInstance().getDefaultLoadTestSpeed();
	private int _user_distribution_weight = 100;
	private int _max_repeats = DEFAULT_MAX_REPEATS;
	private int _parallel_mode;
	private ITestcase _testcase;
	private ThinkTimeGenerator _think_time_generator = ThinkTimeGenerator.getDefaultGenerator();
	private BrowserSpecification _browser_spec;
	public static final int DEFAULT_MAX_REPEATS = 100;
	private static final long serialVersionUID = 8952188578739929557L;
}
