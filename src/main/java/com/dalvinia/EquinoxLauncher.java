package com.dalvinia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.RejectedExecutionException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the utils plug-in (WpiUtils) in its host, the Equinox OSGi framework, and stops it again:
 * <code>EquinoxLauncher [FOLDER]</code>.
 * <p>
 * The Eclipse runtime jars on the class path (org.eclipse.* and org.osgi.service.*, except the
 * framework org.eclipse.osgi itself) are installed as bundles. The project is installed as the
 * bundle com.dalvinia.util: a folder FOLDER/com.dalvinia.util whose manifest names WpiUtils as its
 * activator, requires org.eclipse.core.runtime and takes every other class path entry as an
 * external Bundle-ClassPath entry, and whose config folder links to the config folder of the
 * working folder. The framework keeps its storage in FOLDER/framework (default
 * FOLDER: target/equinox), and its instance area is ~/PeltaNor7, the workspace of the plug-in's
 * fallback preferences folder. The launcher prints what the plug-in start set up, read through
 * the bundle's own classes, then stops the bundle and the framework.
 */
public class EquinoxLauncher {

	static PrintStream out = System.out;

	public static void main(String[] args) throws Exception {
		Framework framework = launch(new File(args.length > 0 ? args[0] : "target/equinox"));
		Bundle utils = null;
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if (WpiUtils.ID.equals(bundle.getSymbolicName()))
				utils = bundle;
		}
		report(utils);
		utils.stop();
		out.println(WpiUtils.ID + " stopped: " + engineManagerState(utils));
		framework.stop();
		framework.waitForStop(30000);
		out.println("framework stopped");
		System.exit(0);
	}

	/**
	 * Starts the framework, installs and starts the runtime bundles, then installs and starts the
	 * project as the bundle com.dalvinia.util.
	 */
	static Framework launch(File folder) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, new File(folder, "framework").getAbsolutePath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// The project's classes use the JDK's packages as on a plain class path.
		config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
		config.put("osgi.instance.area", new File(System.getProperty("user.home"), "PeltaNor7").toURI().toString());
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();

		List<Bundle> runtime = new ArrayList<Bundle>();
		StringBuilder classpath = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File file = new File(entry).getAbsoluteFile();
			String name = file.getName();
			if (name.startsWith("org.eclipse.osgi-"))
				continue;
			if (name.startsWith("org.eclipse.") || name.startsWith("org.osgi.service."))
				runtime.add(context.installBundle(file.toURI().toString()));
			else
				classpath.append(classpath.length() == 0 ? "" : ",").append("external:").append(file.getPath());
		}
		for (Bundle bundle : runtime)
			bundle.start(Bundle.START_ACTIVATION_POLICY);

		File bundle_folder = new File(folder, WpiUtils.ID);
		new File(bundle_folder, "META-INF").mkdirs();
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		main.putValue(Constants.BUNDLE_SYMBOLICNAME, WpiUtils.ID + ";singleton:=true");
		main.putValue(Constants.BUNDLE_VERSION, readVersion());
		main.putValue(Constants.BUNDLE_ACTIVATOR, WpiUtils.class.getName());
		main.putValue(Constants.REQUIRE_BUNDLE, "org.eclipse.core.runtime");
		main.putValue(Constants.BUNDLE_CLASSPATH, classpath.toString());
		try (OutputStream stream = new FileOutputStream(new File(bundle_folder, "META-INF/MANIFEST.MF"))) {
			manifest.write(stream);
		}
		// the plug-in reads its configuration from the bundle's config folder: the project's config/
		Path config_link = new File(bundle_folder, "config").toPath();
		if (!Files.exists(config_link, LinkOption.NOFOLLOW_LINKS))
			Files.createSymbolicLink(config_link, new File("config").getAbsoluteFile().toPath());
		Bundle utils = context.installBundle("reference:" + bundle_folder.toURI());
		utils.start();
		return framework;
	}

	/**
	 * The bundle version is the engine version that the project's resources name.
	 */
	private static String readVersion() throws Exception {
		try (InputStream stream = EquinoxLauncher.class.getResourceAsStream("/com.dalvinia.util/version.txt")) {
			return new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).readLine().trim();
		}
	}

	/**
	 * Prints what WpiUtils.start set up: the folders, the engine version, the diagnostic log (once
	 * the late initialization has written to it) and the licence-disabled listener.
	 */
	static void report(Bundle utils) throws Exception {
		out.println(utils.getSymbolicName() + " " + utils.getVersion() + (utils.getState() == Bundle.ACTIVE ? " active" : " not active"));
		Class<?> props = utils.loadClass("com.aldelix.trainer.model.SystemProperties");
		String prefs = (String) props.getMethod("getPreferencesFileLocation").invoke(null);
		out.println("config folder: " + props.getMethod("getConfigFileLocation").invoke(null));
		out.println("preferences folder: " + prefs);
		out.println("workspace folder: " + props.getMethod("getWorkspaceLocation").invoke(null));
		Object instance = props.getMethod("getInstance").invoke(null);
		out.println("engine version: " + props.getMethod("getEngineVersion").invoke(instance));

		File log = new File(prefs, "diagnostic.log");
		for (int i = 0; i < 100 && !(log.isFile() && Files.readString(log.toPath()).contains("WpiUtils: ")); i++)
			Thread.sleep(100);
		out.println("diagnostic log: " + log);
		if (log.isFile()) {
			for (String line : Files.readAllLines(log.toPath()))
				out.println("  " + line);
		}

		Class<?> privileges = utils.loadClass("com.dalvinia.privilege.PrivilegeManager");
		Field listener = privileges.getDeclaredField("_disabled_listener");
		listener.setAccessible(true);
		out.println("licence-disabled listener: " + listener.get(privileges.getMethod("getInstance").invoke(null)).getClass().getName());
	}

	/**
	 * Tells whether the engine configuration manager still takes engine tasks.
	 */
	private static String engineManagerState(Bundle utils) throws Exception {
		Class<?> manager = utils.loadClass("com.aldelix.trainer.controller.engines.EngineConfigurationManager");
		Object instance = manager.getField("INSTANCE").get(null);
		try {
			manager.getMethod("submitEngineTask", Runnable.class).invoke(instance, (Runnable) () -> { });
			return "engine manager running";
		} catch (InvocationTargetException ex) {
			if (ex.getCause() instanceof RejectedExecutionException)
				return "engine manager shut down";
			throw ex;
		}
	}
}
