package com.safedk.appwrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import belnodor.analysis.ClassNameMapper;
import belnodor.dispatch.DexUtils;
import belnodor.manifest.ManifestProcessor;

/** 
 * 	Singleton that holds either a set of proguard overrides or the mappings
 *  parsed from a proguard mapping file, and maps names through them.
 *  The instance is accessible from the <code>getInstance()</code> method.
 */
public final class ProguardMapper {
	/**
	 * Paths are read from WrapperProperties only once, when the instance is created, so after
	 * loading other properties reset() is needed before they take effect.
	 */
	private static ProguardMapper instance;
	
	private Properties overrides;
	private Map mappings;
	private String mappingPath;

	private ProguardMapper() {
		
		this.overrides = null;
		this.mappings = null;
		
		String overridesPath = WrapperProperties.getInstance().getProperty("proguard_overrides");
		this.mappingPath = WrapperProperties.getInstance().getProperty("proguard_mapping_path");
		
		boolean nullOverrides = (overridesPath == null || overridesPath.isEmpty());
		
		boolean nullMappings = (mappingPath == null || mappingPath.isEmpty());
		
		// Neither one is supplied. Nothing to initialize now.
		if(nullOverrides && nullMappings) {
			return;
		}
		
		// Both are supplied; only the mapping file is used.
		if(!nullOverrides && !nullMappings) {
			AppInstrumenter.logger.debug("Warning!: Both a proguard's overrides and a mapping file supplied; only taking the mapping file.\n");
			return;
		}
		
		if(nullOverrides) {
			return;
		}
		
		this.overrides = new Properties();
		
		try (FileInputStream in = new FileInputStream(new File(overridesPath))) {
			this.overrides.load(in);
		} catch (FileNotFoundException e) {
			AppInstrumenter.logger.debug("Could not read proguard overrides");
		} catch (IOException e) {
			AppInstrumenter.logger.debug("Could not read proguard overrides");
		}
		
		return;
	}
	
	public static ProguardMapper getInstance(){
	        if(instance == null){
	            instance = new ProguardMapper();
	        }
	        return instance;
	    }
	
	/** 
	 * 	Drops the singleton instance so that the next
	 *  <code>getInstance()</code> creates it anew.
	 */
	public static void reset(){
	        instance = null;
	}
	
	
	public final void parseMappingFile() {
		String maybeNull = mappingPath;
		
		if(maybeNull == null || maybeNull.isEmpty()) {
			return; 
		}
		
		long startms = System.currentTimeMillis();

		String mappingFilePath = WrapperProperties.getInstance().getProperty("proguard_mapping_path");
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		
		ClassNameMapper cmap = ClassNameMapper.getInstance();
		// Each call starts from an empty map, dropping entries and composed method mappings from
		// earlier calls.
		this.mappings = new HashMap<String, String>();
		
		try {
			// Open proguard mapping file.
			fileReader = new FileReader(new File(mappingFilePath));
			bufferedReader = new BufferedReader(fileReader);
			
			// name and obName hold the original and obfuscated name of the class whose members follow
			String line, name = null, obName = null;
			String[] parts;
			
			while ((line = bufferedReader.readLine()) != null) {
				// Skip comment and blank lines
				if(line.trim().startsWith("#") || line.trim().isEmpty()) {
					continue;
				}
				
				// Indented lines belong to the last class line read; fields carry no "(" and are
				// not stored.
				if (line.startsWith("\t") || line.startsWith(" ")) {
					// Member line; only methods are mapped
					if (line.contains("(")) {
						parts = line.split(" -> ");
						// Takes the second space-separated token, so the member part must read as
						// a return type followed by name and arguments. Methods whose name is
						// unchanged are not stored.
						String methodName = parts[0].trim().split(" ")[1].split("\\(")[0];
						if(methodName.equals(parts[1])) {
							continue;
						}
						
						// Everything from ")" on, a trailing ":line:line" included, is cut off.
						String types_e = line.split(" -> ")[0].trim().split(" ")[1]
								.split("\\(")[1].replaceAll("\\).*", "");
						String params = "(";
						boolean isVararg;
						for(String ptype_e : types_e.split(",")) {
							// A varargs parameter is stored as an array of its element type, so
							// "String..." gets a leading "[".
							if(ptype_e.endsWith("...")) {
								ptype_e = ptype_e.substring(0, ptype_e.length() - 3);
								isVararg = true;
							} else {
								isVararg = false;
							}
							String param = DexUtils.toInternalName(ptype_e);
							if(isVararg) { 
								param = "[" + param;
							}
							params += param;
						}
						this.mappings.put(DexUtils.toInternalName(name) + "->" + methodName + params + ")",
								          DexUtils.toInternalName(obName) + "->" + line.split(" -> ")[1]);
					}
					continue;
				}

				// A top-level line without " -> " throws here and ends parsing with earlier entries
				// kept and the error logged.
				parts = line.split(" -> ");
				String buggy_name = parts[0];
				String obfuscated = parts[1];
				String plainName = cmap.normalizeName(buggy_name);
				String plainObfuscated = cmap.normalizeName(obfuscated);
				
				name = buggy_name;
				// The class line ends with ":", which is stripped from the target name.
				obName = parts[1].replace(":", "");
						
				if(!plainName.isEmpty() 
						&& !buggy_name.equals(obfuscated)
						&& plainObfuscated.isEmpty()) {
					// Map the normalized name to the same number of leading parts of the obfuscated name.
					
					int pieces = plainName.split("\\.").length;
					// For example, a normalized name of two parts with the target "a.b.C:" gives
					// the replacement "a.b.".
					String replacement = parts[1].split("\\.")[0];
					for(int i = 1; i < pieces; i++) {
						replacement += "." + parts[1].split("\\.")[i];
					}
					replacement += ".";
					
					cmap.addPackageMapping(plainName, replacement);
				}
				

				this.mappings.put(DexUtils.toInternalName(name), DexUtils.toInternalName(obName));
				ManifestProcessor.recordMapping(name, obName);
			}
		} catch (FileNotFoundException e) {
			// parsing stops; what was read so far is kept
		} catch (IOException e) {
			// parsing stops; what was read so far is kept
		} catch (Throwable e) {
			// parsing stops; what was read so far is kept
			AppInstrumenter.logger.debug("Could not parse proguard mapping: " + e);
		} finally {
			try {
				if (fileReader != null) {
					fileReader.close();
				}
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (Exception e) {
				// closing failures are ignored
			}
		}
		
		long elapsedms = System.currentTimeMillis() - startms;
		AppInstrumenter.logger.debug("parseProguardMappingFile took "
				+ elapsedms + " ms");
	}
	
	/**
	 * Maps a name through the overrides if they were loaded, otherwise through
	 * the parsed mapping file. Returns null when there is no mapping.
	 */
	public final String deobfuscate(final String qName) {		
		// With only a mapping path, both are null until parseMappingFile() runs, so every lookup
		// returns null.
		if(overrides == null && mappings == null) {
			return null;	
		}
		
		if(this.overrides != null) {
			String ret = overrides.getProperty(qName);
			// An empty override value means the name is left unmapped.
			if(ret != null && ret.isEmpty()) {
				return null;
			}
			
			return ret;
		}
		
		if(qName.contains("(")) {
			String ret = (String) mappings.get(qName);	
			if(ret != null) {
				return ret;
			}
			
			// Stored keys end at ")", so the return type is split off, mapped separately and
			// appended.
			String[] tmp = qName.split("\\)");
			
			ret = (String) mappings.get(tmp[0] + ")" ) ;
			if(ret != null) {
				String params = "";
				for(String param: DexUtils.getParameterTypes(qName)) {
					params += DexUtils.mapDescriptor(param, mappings);
				}
				
				params = "(" + params + ")";
				
				ret = ret + params + DexUtils.mapDescriptor(tmp[1], mappings);
				// Cache the composed mapping
				mappings.put(qName, ret);
				return ret;
			}
			
			return null;
		}
		
		return (String) mappings.get(qName);
	}
}
