/*
 * Resolves class names against a boot class path through a URLClassLoader to answer subclass and
 * abstract-class questions. setClassPath must run before the queries; until then they return
 * false.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import com.safedk.appwrapper.AppInstrumenter;

/**
 * Process-wide singleton. reset closes the class loader and discards the instance, so the next
 * getInstance starts without a class loader.
 */
public final class BootClassPath {

	private static BootClassPath instance = null;
	
	private URLClassLoader classLoader = null;
	
	private BootClassPath() {}
	
	public static BootClassPath getInstance() {
		if(instance == null) {
			instance = new BootClassPath();
		}
		return BootClassPath.instance;
	}
	
	public static void reset() {
		if(instance != null && instance.classLoader != null) {
			try {
				instance.classLoader.close();
			} catch(IOException e) {
				// the next run opens its own loader
			}
		}
		instance = null;
	}
	
	public final void setClassPath(String source) {
		
		// Entries are split on the platform path separator, for example "a.jar:b.jar" on Unix. An
		// entry whose URL cannot be formed is logged and skipped, so the loader may cover fewer
		// entries than were given.
		List<String> strings = Arrays.asList(source.split(File.pathSeparator));
		List<URL> urlList = new LinkedList<URL>();
		
		for(String s : strings) {
			try {
				urlList.add(new File(s).toURI().toURL());
			}
			catch(MalformedURLException e) {
				AppInstrumenter.getLogger().warn("could not parse " + s + " file from bootclasspath.");
			}
		}
		
		classLoader = new URLClassLoader(urlList.toArray(new URL[0]));
	}
	
	public final boolean isSubclassOf(String superClass, String subclass) {

		if(classLoader == null) {
			return false;
		}
		
		try {
			Class<?> c1 = classLoader.loadClass(superClass);
			Class<?> c2 = classLoader.loadClass(subclass);
			// isAssignableFrom also holds for the same class and for implemented interfaces, so
			// isSubclassOf("X", "X") is true. Any load or link failure yields false.
			return c1.isAssignableFrom(c2);
		}
		catch(Throwable t) {
			return false;
		}
	}

	public final boolean isAbstract(String className) {
		if(classLoader == null) {
			return false;
		}
		
		try {
			Class<?> abstractClass = classLoader.loadClass(className);
			// Interfaces carry the ABSTRACT modifier too, so they count as abstract. Only missing
			// classes are caught here; other load errors propagate.
			if((abstractClass.getModifiers() & Modifier.ABSTRACT) != 0) {
				return true;
			}
		} catch(ClassNotFoundException | NoClassDefFoundError e) {
			return false;
		}
		
		return false; 
	}
}
