package com.safedk.appwrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/*
 * 	AppWrapper reads its configuration from this properties map. 
 */
public final class WrapperProperties extends java.util.Properties {
	private static final long serialVersionUID = -5026436350657117897L;
	
	private static WrapperProperties instance = null;
	private String sourcePath;
	
	private WrapperProperties() {
		this.sourcePath = null;
	}
	
	/**
	 * To retrieve the singleton version of the {@link WrapperProperties} class,
	 * call {@code WrapperProperties.getInstance()}; the constructor is private.
	 * @return
	 * 		The singleton instance of the {@link WrapperProperties} class
	 */
	public static WrapperProperties getInstance() {
		if (instance == null) {
			instance = new WrapperProperties();
		}
		
		return instance;
	}

	/**
	 * 	Drops the singleton instance so that the next
	 * 	{@code getInstance()} creates it anew.
	 */
	public static void reset() {
		instance = null;
	}
	
	/**
	 * <p>
	 * Loads a {@link Properties}-formatted file into the Singleton instance of the
	 * {@link WrapperProperties} class, trims all values and makes sure it contains
	 * the required fields.
	 * </p>
	 * 
	 * <p>
	 * A properties file is a special text file where every line represents a key-value pair.
	 * Each key-value pair is notated as &lt;key&gt;=&lt;value&gt; .
	 * </p>
	 * 
	 * @param sourcePath
	 * 			The path to the properties file that should be loaded.
	 * @return
	 * 			this instance; unchanged if the file does not exist
	 * @throws Exception
	 * 			if the properties file does not contain a required key, if a required
	 * 			file does not exist, or if the output dir cannot be created
	 */
	public final WrapperProperties loadFrom(String sourcePath) throws Exception {
		this.sourcePath = sourcePath;
		File propertiesFile = new File(sourcePath);
		
		// A missing file returns without any checks, so the required keys are not enforced in that
		// case.
		if (!propertiesFile.exists()) {
			return this;
		}
		
		// Loads into the existing map, so a second call adds to and overrides earlier values.
		try (InputStream in = new FileInputStream(propertiesFile)) {
			this.load(in);
			
			// Putting a value under an existing key leaves the key set unchanged, so the iteration
			// is not disturbed.
			for (String key : (Set<String>) (Set) this.keySet()) {
				String val = (String) this.get(key);
				this.put(key, val.trim());
			}
		}
		
		// input_classpath only has to be present; manifest_path and sdks_list_path must also exist
		// on disk, and output_dir is created with its parents if missing. A failure leaves the
		// loaded values in place.
		requireProperty("input_classpath");

		keepExistingPaths("manifest_path");
		
		requireProperty("sdks_list_path");

		File sdksListFile = new File(super.getProperty("sdks_list_path"));
		if (!sdksListFile.exists()) {
			throw new Exception("File sdks_list_path found in properties file " + this.sourcePath + " does not exist");
		}		
		
		requireProperty("output_dir");

		File outputDirFile = new File(super.getProperty("output_dir"));
		if (!outputDirFile.exists()) {
			if (!outputDirFile.mkdirs()) {
				throw new Exception("Output dir output_dir found in properties file " + this.sourcePath + " could not be created");
			}
		}
		
		return this;
	}
	
	/**
	 * <p>
	 * Check to make sure that the properties backing array contains an entry for
	 * a certain key.
	 * </p>
	 * 
	 * @param key
	 * 			The key to check existence of in the Properties
	 * @throws Exception
	 * 			If the properties backing array does not contain a value
	 * 			that is associated with this key.
	 */
	private void requireProperty(String key) throws Exception {
		// Only absence fails; an empty value passes.
		if (super.getProperty(key) == null) {
			throw new Exception("Properties file " + this.sourcePath + " is missing the property: " + key);
		}
	}
	
	/**
	 * Keeps only the entries of a path-list property that exist,
	 * and fails if none does.
	 */
	private void keepExistingPaths(String key) throws Exception {
		requireProperty(key);
		
		// With ":" as separator, "a.xml:gone.xml:b.xml" where only a.xml and b.xml exist becomes
		// "a.xml:b.xml:", keeping a trailing separator.
		List<String> paths = Arrays.asList(super.getProperty(key).split(File.pathSeparator));
		StringBuilder sanitizedPaths = new StringBuilder();
		for (int i = 0; i < paths.size(); i++) {
			File file = new File(paths.get(i));
			if (file.exists()) {
				sanitizedPaths.append(paths.get(i));
				sanitizedPaths.append(File.pathSeparator);
			}
		}
		
		// The property must name at least one existing path.
		if (sanitizedPaths.toString().length() <= 0) {
			throw new Exception("File " + key + " found in properties file " + this.sourcePath + " does not exist");
		}
		
		super.put(key, sanitizedPaths.toString());
	}
}
