package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.Debug;

import java.lang.reflect.Field;
import java.net.URL;

import org.openqa.selenium.remote.service.DriverService;

/**
 * A driver service talks to its driver server at "localhost". Where localhost resolves to the IPv6
 * address first while the driver server listens on IPv4 only, every command waits for the IPv6
 * attempt to fail. This points the service at 127.0.0.1 instead.
 */
public class DriverServiceIPv6Fixer {

	private DriverServiceIPv6Fixer() {
	}

	/**
	 * Changes the service's URL from localhost to 127.0.0.1 (same port). Must be called before the
	 * service is started. A failure is logged and leaves the service unchanged.
	 */
	public static void fixForIPv6Localhost(DriverService service) {
		try {
			Field url_field = DriverService.class.getDeclaredField("url");
			url_field.setAccessible(true);
			URL url = (URL)url_field.get(service);
			if (url != null && "localhost".equalsIgnoreCase(url.getHost())) {
				url_field.set(service, new URL(url.getProtocol(), "127.0.0.1", url.getPort(), url.getFile()));
			}
		} catch (Exception e) {
			Debug.log.out("DriverServiceIPv6Fixer.fixForIPv6Localhost() - unable to change the driver service address", e);
		}
	}
}
