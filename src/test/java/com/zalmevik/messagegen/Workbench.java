/*
 * Stands in for the Eclipse IDE's workbench, which is not rebuilt here: it starts the real Equinox
 * framework with the real bundles from the Maven class path, the plug-in (target/classes) and the
 * test classes as a fragment of the plug-in, and runs Scenarios inside it, where the sample
 * workspace is built and the plug-in's command is called as the workbench calls it.
 */
package com.zalmevik.messagegen;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.FrameworkWiring;

public class Workbench {

	/**
	 * This is also the framework's instance area, so the workspace that Scenarios builds lives
	 * here.
	 */
	public static final File WORKSPACE = new File("target/workspace").getAbsoluteFile();

	private static Bundle plugin;

	/**
	 * Starts the framework once, on an empty workspace.
	 */
	public static synchronized Bundle start() throws Exception {
		// Later calls reuse the running framework; only the first call wipes the workspace.
		if (plugin != null) {
			return plugin;
		}
		deleteAll(WORKSPACE.toPath());
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.instance.area", WORKSPACE.toURI().toString());
		properties.put("osgi.configuration.area", new File("target/osgi").getAbsoluteFile().toURI().toString());
		// osgi.clean drops bundle state cached by earlier runs. ignoreApp starts no application,
		// and noShutdown keeps the framework up after startup returns.
		properties.put("osgi.clean", "true");
		properties.put("eclipse.ignoreApp", "true");
		properties.put("osgi.noShutdown", "true");
		// xml-apis-ext has no bundle manifest: its CSS packages come from the class path
		properties.put("org.osgi.framework.system.packages.extra",
				"org.w3c.css.sac;version=1.3.0,org.w3c.css.sac.helpers;version=1.3.0");
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);

		// The wrapped bundles go first in the list, so they resolve together with the bundles that
		// need them.
		List<Bundle> bundles = new ArrayList<Bundle>();
		// the CSS bundles require Batik as org.apache.batik.css, the EMF XPath bundle jxpath as org.apache.commons.jxpath
		bundles.add(context.installBundle("reference:" + wrap("org.apache.batik.css", "1.17.0", "xmlgraphics").toURI()));
		bundles.add(context.installBundle("reference:" + wrap("org.apache.commons.jxpath", "1.4.0", "commons-jxpath").toURI()));
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			Manifest manifest = manifest(new File(entry));
			String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			// The framework bundle already runs as the system bundle and is not installed again.
			// An entry without a symbolic name is a plain jar and is skipped; a name may carry
			// directives after ";".
			if (name != null && !name.startsWith("org.eclipse.osgi;") && !name.equals("org.eclipse.osgi")) {
				bundles.add(context.installBundle("reference:" + new File(entry).toURI()));
			}
		}
		// All bundles resolve in one pass before any starts.
		context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(bundles);
		// Declarative Services first: the runtime's services, such as the content types, are components
		bundles.sort(Comparator.comparing(bundle -> !"org.apache.felix.scr".equals(bundle.getSymbolicName())));
		// The key is false only for scr, and false sorts first. The sort is stable, so the rest
		// keep class path order.
		for (Bundle bundle : bundles) {
			// Fragments cannot be started; they attach to their host. START_TRANSIENT keeps the
			// start out of persisted state, and the activation policy lets lazy bundles wait for
			// their first class load.
			if (bundle.getHeaders().get("Fragment-Host") == null) {
				bundle.start(Bundle.START_TRANSIENT | Bundle.START_ACTIVATION_POLICY);
			}
			if ("com.zalmevik.messagegen".equals(bundle.getSymbolicName())) {
				plugin = bundle;
			}
		}
		return plugin;
	}

	/**
	 * Calls a static method of Scenarios inside the framework.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T call(String method, Object... args) throws Exception {
		// Scenarios is loaded through the plug-in bundle, since the tests are its fragment. It and
		// the classes it uses then come from the framework's class loaders.
		Class<?> scenarios = start().loadClass("com.zalmevik.messagegen.Scenarios");
		// The first public method with this name is taken, and args become its parameters.
		for (java.lang.reflect.Method candidate : scenarios.getMethods()) {
			if (candidate.getName().equals(method)) {
				try {
					return (T) candidate.invoke(null, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					// The invoked method's own failure is rethrown, so it reads as if the method
					// had been called directly.
					if (e.getCause() instanceof Error) {
						throw (Error) e.getCause();
					}
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	/**
	 * Makes a folder bundle whose class path is the class path's jars that hold the given text:
	 * what the IDE has as one bundle, Maven Central serves as plain jars, or under another name.
	 */
	private static File wrap(String name, String version, String jarName) throws Exception {
		// Every package holding a class is exported: an entry a/b/C.class adds a.b.
		List<String> jars = new ArrayList<String>();
		Set<String> packages = new TreeSet<String>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (entry.contains(jarName)) {
				// The external: prefix lets Bundle-ClassPath name jars outside the bundle folder.
				jars.add("external:" + entry);
				try (JarFile jar = new JarFile(entry)) {
					jar.stream().map(JarEntry::getName).filter(file -> file.endsWith(".class"))
							.forEach(file -> packages.add(file.substring(0, file.lastIndexOf('/')).replace('/', '.')));
				}
			}
		}
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", name);
		manifest.getMainAttributes().putValue("Bundle-Version", version);
		manifest.getMainAttributes().putValue("Bundle-ClassPath", String.join(",", jars));
		manifest.getMainAttributes().putValue("Export-Package", String.join(",", packages));
		// A wildcard dynamic import lets the wrapped jars load any package they need at run time.
		manifest.getMainAttributes().putValue("DynamicImport-Package", "*");
		File folder = new File("target/wrapped/" + name).getAbsoluteFile();
		new File(folder, "META-INF").mkdirs();
		try (OutputStream out = Files.newOutputStream(new File(folder, "META-INF/MANIFEST.MF").toPath())) {
			manifest.write(out);
		}
		return folder;
	}

	private static Manifest manifest(File entry) throws Exception {
		if (entry.isDirectory()) {
			File file = new File(entry, "META-INF/MANIFEST.MF");
			return file.exists() ? new Manifest(Files.newInputStream(file.toPath())) : null;
		}
		try (JarFile jar = new JarFile(entry)) {
			return jar.getManifest();
		}
	}

	/**
	 * Reverse order puts a/b/c before a/b, so files are deleted before their folders.
	 */
	static void deleteAll(Path path) throws Exception {
		if (Files.exists(path)) {
			try (Stream<Path> paths = Files.walk(path)) {
				paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
	}

	/**
	 * The start command: builds the sample workspace, selects example/login.xml and runs the
	 * plug-in's command. The dialogs wait for the user; an argument such as
	 * "服务器Java=bean,message,handler;客户端AS=bean" ticks those boxes and presses OK instead.
	 */
	public static void main(String[] args) throws Exception {
		call("setUp", new File("example").getAbsolutePath());
		Map<String, String> ticks = null;
		// "A=bean;B=message,handler" maps A to bean and B to message,handler. No argument leaves
		// ticks null and the dialogs to the user.
		if (args.length > 0 && !args[0].isEmpty()) {
			ticks = new HashMap<String, String>();
			for (String dialog : args[0].split(";")) {
				ticks.put(dialog.substring(0, dialog.indexOf('=')), dialog.substring(dialog.indexOf('=') + 1));
			}
		}
		Map<String, String> result = call("run", "messages/login.xml", ticks, new int[0]);
		for (String project : Arrays.asList("server", "client")) {
			Path src = WORKSPACE.toPath().resolve(project).resolve("src");
			if (!Files.exists(src)) {
				continue;
			}
			try (Stream<Path> files = Files.walk(src)) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
					System.out.println("==== " + WORKSPACE.toPath().relativize(file));
					System.out.println(Files.readString(file));
				}
			}
		}
		System.out.println("==== console\n" + result.get("console"));
		// System.exit ends the JVM even while framework threads are still alive.
		EclipseStarter.shutdown();
		System.exit(0);
	}
}
