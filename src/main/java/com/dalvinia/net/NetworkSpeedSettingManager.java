/*
 * Builds, when the class loads, fixed catalogues of named network speeds and hands out two shared
 * managers over them: a full list and a short simple list. The static block first creates named
 * constants through createSetting. It then fills the full list from the names and speeds stored in
 * SystemProperties or, when those are absent or fail to decode, from a built-in list that also
 * fills the simple list. Each manager looks settings up by name or by nearest speed over its own
 * sorted set. It also reads and writes the default recording and replay choice, which is kept in
 * SystemProperties as a setting name.
 */
package com.dalvinia.net;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.StringUtils;

import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

public class NetworkSpeedSettingManager
{
	/**
	 * The set is kept as given, not copied, so later changes to it by the caller show up in every
	 * lookup; the two shared managers get sets built only inside the static block.
	 */
	public NetworkSpeedSettingManager( SortedSet<NetworkSpeedSetting> settings_set )
	{
		_settings = settings_set;
	}

	public int getNumberSettings()
	{
		return _settings.size();
	}

	/**.
	 * @param name Name of a NetworkSpeedSetting for which to search.
	 * @return The NetworkSpeedSetting which uses the given name, or null.
	 */
	public NetworkSpeedSetting getSettingForName( String name )
	{
		// Linear scan in the set's iteration order; the first setting whose name equals the
		// argument is returned, and an empty set or an unknown name gives null.
		for( NetworkSpeedSetting setting: _settings )
		{
			if( setting.getName().equals( name ))
			{
				return setting;
			}
		}
		return null;
	}

	@Deprecated
	public NetworkSpeedSetting getSettingForValue( int speed )
	{
		NetworkSpeedSetting best_match = null;
		// Tracks the nearest setting by absolute difference on the int speed from
		// getOldDownloadSpeedBitsPerSec; an empty set leaves best_match null.
		int best_match_delta = Integer.MAX_VALUE;

		for( NetworkSpeedSetting setting: _settings )
		{
			int settingspeed = setting.getOldDownloadSpeedBitsPerSec();
			if( settingspeed == speed )
			{
				return setting;
			}

			int delta = Math.abs( speed - settingspeed );
			// Strict less-than keeps the earlier setting on a tie, so iteration order decides
			// between two equally distant settings.
			if( delta < best_match_delta )
			{
				best_match = setting;
				best_match_delta = delta;
			}
		}
		return best_match;
	}

	public NetworkSpeedSetting getSettingForValue( double speed )
	{
		NetworkSpeedSetting best_match = null;
		// Starting the bound at positive infinity means a setting with infinite speed, such as
		// UNLIMITED, is returned only on an exact match, because its infinite delta never beats
		// the bound; a finite speed over a set holding only infinite settings gives null.
		double best_match_delta = Double.POSITIVE_INFINITY;

		for( NetworkSpeedSetting setting: _settings )
		{
			double settingspeed = setting.getDownloadSpeedBitsPerSec();
			if( settingspeed == speed )
			{
				return setting;
			}

			double delta = Math.abs( speed - settingspeed );
			// Example: settings at 100 and 200 bits/sec and a speed of 150 give a delta of 50 for
			// both; the strict comparison keeps whichever came first in iteration.
			if( delta < best_match_delta )
			{
				best_match = setting;
				best_match_delta = delta;
			}
		}
		return best_match;
	}

	/**.
	 * @return The default record setting. Should never be null.
	 */
	public NetworkSpeedSetting getRecordDefaultSetting()
	{
		// The stored default is a setting name. If it is null or names no setting in this manager,
		// the fallback is the set's last element by its ordering, and last() throws
		// NoSuchElementException on an empty set.
		String default_name = SystemProperties.getInstance().getDefaultRecordingNetworkSpeed();
		NetworkSpeedSetting setting = null;

		if( default_name != null )
		{
			setting = getSettingForName( default_name );
		}

		if( setting == null )
		{
			setting = _settings.last();
		}

		return setting;
	}

	public void setDefaultRecordSetting( NetworkSpeedSetting setting )
	{
		// Only the name is stored, so the getter later resolves it against whichever manager is
		// asked; a name that manager lacks falls back to its last setting.
		SystemProperties.getInstance().setDefaultRecordingNetworkSpeed( setting.getName());
	}

	/**.
	 * @return The default replay setting. Should never be null.
	 */
	public NetworkSpeedSetting getReplayDefaultSetting()
	{
		// Same lookup and fallback as the record default, but read from the separate replay
		// property.
		String default_name = SystemProperties.getInstance().getDefaultReplayNetworkSpeed();
		NetworkSpeedSetting setting = null;

		if( default_name != null )
		{
			setting = getSettingForName( default_name );
		}

		if( setting == null )
		{
			setting = _settings.last();
		}

		return setting;
	}

	public void setDefaultReplaySetting( NetworkSpeedSetting setting )
	{
		SystemProperties.getInstance().setDefaultReplayNetworkSpeed( setting.getName());
	}

	/**. An absurdly fast speed.
	 */
	public static final NetworkSpeedSetting UNLIMITED =
		new NetworkSpeedSetting( TextFactory.getText( "Unlimited"), Double.POSITIVE_INFINITY );
	/**
	 * Its order drives iteration in every lookup and decides which element last() yields as the
	 * fallback default.
	 */
	private final SortedSet<NetworkSpeedSetting> _settings;
	private static final NetworkSpeedSettingManager INSTANCE;
	private static final NetworkSpeedSettingManager SIMPLE_INSTANCE;

	public static final short TCPIP_MAX_PACKET_SIZE = 1524;
	public static final short TCPIP_MAX_PACKET_PAYLOAD_SIZE = 1456;
	/**. Fraction of a TCP/IP packet that carries payload.
	 */
	public static final double TCPIP_OVERHEAD = 0.9553805774278216;

	public static final double STM_OVERHEAD = 0.9666666666666667;

	public static final double MODEM_OVERHEAD = 0.9330981775426219;

	/**
	 * Example: scalar "1.5" under a locale whose decimal separator is a comma becomes "1,5", then
	 * a non-breaking space that keeps number and unit together, the suffix, and, only when
	 * layman_key is non-null, " (" plus the localized text plus ")".
	 */
	private static NetworkSpeedSetting createSetting( double speed, String scalar, String suffix, String layman_key, DecimalFormatSymbols dfs )
	{
		StringBuilder builder = new StringBuilder( 32 );

		builder.append( scalar.replace( '.', dfs.getDecimalSeparator() ));
		builder.append( '\u00A0' );
		builder.append( suffix );
		if( layman_key != null )
		{
			builder.append( " (" );
			builder.append( TextFactory.getText( layman_key ));
			builder.append( ')' );
		}

		return new NetworkSpeedSetting( builder.toString(), speed );
	}

	public static final NetworkSpeedSetting MODEM_SPEED;

	public static final NetworkSpeedSetting ONEMBPS;

	public static final NetworkSpeedSetting ETHERNET_SPEED;

	public static final NetworkSpeedSetting FAST_ETHERNET_SPEED;

	public static final NetworkSpeedSetting GIGABIT_ETHERNET_SPEED;

	public static final NetworkSpeedSetting T1_SPEED;

	public static final NetworkSpeedSetting OC1_SPEED;

	public static final NetworkSpeedSetting UMTS_3G_SPEED;

	/**
	 * Static initializers run in textual order, so UNLIMITED, declared above, already holds its
	 * value when it is added to the lists below; declared after this block it would still be null
	 * here.
	 */
	static
	{
		final double eth_kbps = 955.3805774278215;
		final double eth_mbps = 955380.5774278216;
		final double eth_gbps = 9.553805774278216E08;
		// The default locale's symbols are captured once, so every label carries the decimal
		// separator in effect when the class loads.
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();

		MODEM_SPEED = createSetting( 49921.97703682101, "56", NumberUtil.KbitsPS_SUFFIX, "Modem", dfs );
		ONEMBPS = createSetting( eth_mbps, "1", NumberUtil.MbitsPS_SUFFIX, null, dfs );
		ETHERNET_SPEED = createSetting( 9.553805774278216E06, "10", NumberUtil.MbitsPS_SUFFIX, "Ethernet", dfs );
		FAST_ETHERNET_SPEED = createSetting( 9.553805774278216E07, "100", NumberUtil.MbitsPS_SUFFIX, "Fast_Ethernet", dfs );
		GIGABIT_ETHERNET_SPEED = createSetting( eth_gbps, "1", NumberUtil.GbitsPS_SUFFIX, "Gigabit_Ethernet", dfs );
		T1_SPEED = createSetting( 1.4751076115485565E06, "1.5", NumberUtil.MbitsPS_SUFFIX, "T1", dfs );
		UMTS_3G_SPEED = createSetting( 366866.14173228346, "384", NumberUtil.KbitsPS_SUFFIX, "Mobile_3G", dfs );

		double oc1_bps = 5.0112E07;

		OC1_SPEED = createSetting( oc1_bps, "51.8", NumberUtil.MbitsPS_SUFFIX, "OC1", dfs );

		SortedSet<NetworkSpeedSetting> server_speeds = new TreeSet<NetworkSpeedSetting>();

		server_speeds.add( T1_SPEED );
		server_speeds.add( OC1_SPEED );

		/** Speed of a T3 line (44.736 Mbps).
		 */
		server_speeds.add( createSetting( 4.2739905511811025E07, "44.7", NumberUtil.MbitsPS_SUFFIX, "T3", dfs ));
		// OC3 is derived as three times the OC1 rate: 3 × 5.0112E07 = 1.50336E08 bits per second.
		server_speeds.add( createSetting( 3.D * oc1_bps, "155.5", NumberUtil.MbitsPS_SUFFIX, "OC3", dfs ));

		// A read-only view kept apart from both managers; adding to it throws
		// UnsupportedOperationException.
		SERVER_PROVIDER_SPEEDS = Collections.unmodifiableSortedSet( server_speeds );

		SortedSet<NetworkSpeedSetting> settings = new TreeSet<NetworkSpeedSetting>();
		SortedSet<NetworkSpeedSetting> simple_settings = new TreeSet<NetworkSpeedSetting>();
		SystemProperties sysprops = SystemProperties.getInstance();

		String names_encoded = sysprops.getNetworkSpeedNames();
		String speeds_encoded = sysprops.getNetworkDownloadSpeeds();

		boolean settings_populated = false;

		// Either property being present starts decoding; whatever the decoders do with a missing
		// one, any RuntimeException they raise is caught below and leads to the built-in list.
		if(( names_encoded != null ) || ( speeds_encoded != null ))
		{
			try
			{
				String[] names = StringUtils.decodeArray( names_encoded );
				int[] speeds = StringUtils.decodeIntegerArray( speeds_encoded );

				// The names array drives the loop: a speeds array shorter than it throws
				// ArrayIndexOutOfBoundsException, a RuntimeException caught below, while extra
				// speeds are ignored.
				for( int idx = 0;
						idx < names.length;
						idx++ )
				{
					double speed;
					// A stored 0 stands for no limit: it becomes positive infinity, the same speed
					// UNLIMITED uses, while for example 56000 stays 56000.0.
					if( speeds[idx] == 0 )
					{
						speed = Double.POSITIVE_INFINITY;
					}
					else
					{
						speed = speeds[idx];
					}
					NetworkSpeedSetting setting =
						new NetworkSpeedSetting( names[idx], speed );
					settings.add( setting );
				}
				settings_populated = true;
			}
			catch( RuntimeException re )
			{
				Debug.log.out(
					"NetworkSpeedSettingManager<clinit> unable to decode speed settings:\n" + "\tnames="
						+ names_encoded + '\n' + "\tspeeds=" + speeds_encoded, re );
				// Partial entries are dropped so the built-in list starts from an empty set;
				// settings_populated stays false.
				settings.clear();
			}
		}

		// simple_settings is filled only in this branch, so when the stored settings decode, the
		// simple manager gets an empty set.
		if( !settings_populated )
		{
			settings.add( createSetting( 8558.053206312172, "9.6", NumberUtil.KbitsPS_SUFFIX, null, dfs ));
			settings.add( createSetting( 12837.079809468261, "14.4", NumberUtil.KbitsPS_SUFFIX, null, dfs ));
			settings.add( createSetting( 25674.159618936523, "28.8", NumberUtil.KbitsPS_SUFFIX, null, dfs ));
			settings.add( createSetting( 29953.18622209261, "33.6", NumberUtil.KbitsPS_SUFFIX, null, dfs ));
			settings.add( MODEM_SPEED );
			simple_settings.add( MODEM_SPEED );
			settings.add( createSetting( 122288.71391076116, "128", NumberUtil.KbitsPS_SUFFIX, null, dfs ));
			settings.add( createSetting( 244577.42782152232, "256", NumberUtil.KbitsPS_SUFFIX, null, dfs ));

			NetworkSpeedSetting cable_dsl = createSetting(
				366866.14173228346, "384", NumberUtil.KbitsPS_SUFFIX, "Cable/DSL", dfs );
			settings.add( cable_dsl );
			settings.add( createSetting( 489154.85564304463, "512", NumberUtil.KbitsPS_SUFFIX, null, dfs ));
			settings.add( ONEMBPS );
			// UMTS_3G_SPEED goes into the simple list only, not the full one.
			simple_settings.add( UMTS_3G_SPEED );
			settings.add( T1_SPEED );
			settings.add( createSetting( 1.9107611548556432E06, "2", NumberUtil.MbitsPS_SUFFIX, null, dfs ));
			settings.add( createSetting( 2.8661417322834646E06, "3", NumberUtil.MbitsPS_SUFFIX, null, dfs ));

			NetworkSpeedSetting typical_setting = createSetting( 4.776902887139108E06, "5", NumberUtil.MbitsPS_SUFFIX, null, dfs );
			settings.add( typical_setting );
			// The simple list gets its own 5 Mbps setting with a layman label, a separate object
			// from typical_setting in the full list.
			simple_settings.add(
				createSetting( 4.776902887139108E06, "5", NumberUtil.MbitsPS_SUFFIX, "Typical_Home_User", dfs ));
			settings.add( ETHERNET_SPEED );
			settings.add(
				createSetting( 1.5286089238845145E07, "16", NumberUtil.MbitsPS_SUFFIX, "Token-Ring", dfs ));

			NetworkSpeedSetting cable_delx = createSetting( 1.9107611548556432E07, "20", NumberUtil.MbitsPS_SUFFIX,
				"High_Speed_Home_User", dfs );
			simple_settings.add( cable_delx );
			settings.add( FAST_ETHERNET_SPEED );
			simple_settings.add( FAST_ETHERNET_SPEED );
			settings.add( GIGABIT_ETHERNET_SPEED );
			settings.add( UNLIMITED );
			simple_settings.add( UNLIMITED );
		}
		// Both shared managers are built exactly once, here, after whichever branch filled the
		// sets.
		INSTANCE = new NetworkSpeedSettingManager( settings );
		SIMPLE_INSTANCE = new NetworkSpeedSettingManager( simple_settings );
	}

	@Deprecated
	public int getDefaultRecordingSpeed()
	{
		return 100178914;
	}

	@Deprecated
	public int getDefaultLoadTestSpeed()
	{
		return 100178914;
	}

	/**
	 * Read-only view over the live set: it reflects the set's contents, and writes through it
	 * throw UnsupportedOperationException.
	 */
	public SortedSet<NetworkSpeedSetting> getSettings()
	{
		return Collections.unmodifiableSortedSet( _settings );
	}

	public static final SortedSet<NetworkSpeedSetting> SERVER_PROVIDER_SPEEDS;
	/**
	 * Returns the manager over the full list, whether it came from SystemProperties or from the
	 * built-in defaults.
	 */
	public static NetworkSpeedSettingManager getInstance()
	{
		return INSTANCE;
	}


	/**
	 * Returns the manager over the short list, which holds entries only when the built-in defaults
	 * were used.
	 */
	public static NetworkSpeedSettingManager getSimpleInstance()
	{

		return SIMPLE_INSTANCE;
	}}
