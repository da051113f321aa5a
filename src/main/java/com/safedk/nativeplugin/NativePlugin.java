package com.safedk.nativeplugin;

import com.safedk.appwrapper.AppWrapper;
import com.safedk.infra.JarUtils;
import com.safedk.infra.Utils;
import com.safedk.infra.communication.downloads.DownloadManager;
import com.safedk.infra.communication.uploads.UploadManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Command-line tool that unpacks an apk, runs AppWrapper over its dex files, and repacks the
 * result as an unsigned apk next to the input.
 */
public class NativePlugin {
	
	private static final String APK_FILE = "apkFile";
	private static final String MANIFEST_FILE = "manifestFile";
	private static final String ANDROID_SDK = "androidSDK";
	private static final String VERSION_NAME = "versionName";
	private static final String VERSION_CODE = "versionCode";
	private static final String RES_PATH = "resPath";
	private static final String API_KEY = "apiKey";
	private static final String COMPILE_URL = "compile_url";
	private static final String SERVER_URL = "serverUrl";
	private static final String LOGGER_DEBUG_MODE = "loggerDebugMode";
	private static final String REPORT_INTERVAL = "reportInterval";
	private static final String IS_ILOG = "isIlog";
	private static final String IS_MINIMAL_MAIN_DEX = "isMinimalMainDex";
	
	private static final String SDKS_LIST_PATH = "sdks_list_path";
    private static final String SDKS_LIST_ENV = "sdks_list_env";


    /**
     * Set by the download thread's uncaught exception handler and checked after the download call.
     */
    static Throwable exception;
    
    static String rootProject;
    
    static String inputAPK;
    
    static String outputAPK;
    
    static String apkOutputFolder;
    
    static File projectPrivateDir;
    
    static File projectSafedkDexDir;
    
    static File appDexFile;
    
    static File androidSupportMultidexFile;
    
    static File bootClassPath;
    
    static File androidManifestFile;
    
    static File resourceFolder;
    
    static String versionName;
    
    static String versionCode;
    
    static List<File> applicationDexFiles = new ArrayList<File>();
    
    static String SAFEDK_PROPERTIES = "applovin-quality-service.properties";
    
    static Properties inputProps = new Properties();
    
	final static String INFLATED_APK_FOLDER = "inflated_apk/";
	final static String APK_EXTENSION = ".apk";
	final static String SAFEDK_UNSIGNED = ".safedk.unsigned";
	final static String JsonOutputFile = "app_output.json"; //full path at runtime
    final static String META_INF_FOLDER = "META-INF/";
	
	/**
	 * Runs each step in order and stops at the first one that returns false; each step logs its
	 * own failure. The order matters: paths must be set before extraction, the dex list must be
	 * scanned before the multidex list reads its first element, and dex files must be replaced
	 * before zipping.
	 */
	public static void main (String[] args)
	{
		if (args.length == 0)
		{
			Log.getInstance().logError("input file containing application info not found");
			return;
		}

		// set variables based on paths
		if (!setPathsAndVariables(args[0]))
		{
			return;
		}

		// create folders and extract files from the plugin's jar
		if (!extractFilesFromPlugin())
		{
			return;
		}
        if (!downloadFilesFromServer()) {
            return;
        }

        // unzip the inputAPK file
		if (!unzipApk())
		{
			return;
		}
		
		// scan the inflated apk folder for all dex files
		if (!scanApplicationDexFiles(apkOutputFolder))
		{
			return;
		}

		// create multidex.keep file containing the Adobe and multidex support classes
		if (!createAdobeMultiDexfile())
		{
			return;
		}
		
		// wrap all dex files and output one optimized dex under safedk folder
		if (!wrapDex())
		{
			return;
		}
		
		// remove the old dex files from inflated apk folder and replace with output of appwrapper
		if (!updateApplicationDexFile())
		{
			return;
		}
		
		// delete META-INF folder
		if (!removeCertificateFiles())
		{
			return;
		}

		// zip all folders into a new apk with safedk.unsigned.apk and place it under the inputAPK path
		if (!createApk())
		{
			return;
		}
		
		return;
	}

	/**
	 * The META-INF signature files describe the original dex contents, which the wrapper changes,
	 * so they are dropped and the repacked apk carries ".safedk.unsigned" in its name.
	 */
	private static boolean removeCertificateFiles() {
		File meta = new File(apkOutputFolder + File.separator + META_INF_FOLDER);
		if (meta.exists())
		{
			Utils.deleteDirectory(meta);
		}
		return true;
	}

    /**
     * Fetches list.enc into the private .safedk folder. wrapDex later passes that path to the
     * wrapper as sdks_list_path.
     */
    private static boolean downloadFilesFromServer()
    {
        //expecting list.enc to be downloaded
        String filePath = projectPrivateDir.getAbsolutePath() + File.separator
                + "list.enc";

        DownloadManager downloadManager;
        boolean shouldDownload;
        try {
            final boolean debugMode = true;
            downloadManager = new DownloadManager(projectPrivateDir.getAbsolutePath(), 20000, 20000,
                    null, debugMode);

            shouldDownload = downloadManager.shouldDownload();
            if (shouldDownload)
            {
                Log.getInstance().logDebug("Files should be downloaded from server");
            }
            else {
                Log.getInstance().logDebug("No files should be downloaded from server");
            }
        } catch (Exception e) {
            Log.getInstance().logException(e);
            return false;
        }

        if (shouldDownload) {
            // Add uncaught exception handler for timer thread
            Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread th, Throwable ex) {
                    exception = ex;
                }
            };

            // try to download files
            downloadManager.download(inputProps.getProperty(SDKS_LIST_ENV), handler);
            if (exception != null) {
                Log.getInstance().logException(exception);
                return false;
            } else {
                Log.getInstance().logDebug("Files successfully downloaded from SafeDK server");
            }
        }

        return true;
    }

	/**
	 * Asks AppWrapper to list the main-dex classes of the first dex file, then keeps only entries
	 * under com/adobe/air/, air/com/ or android/support/multidex, adding ".class". For example
	 * "com/adobe/air/Foo" becomes "com/adobe/air/Foo.class". With no dex files nothing is written
	 * and the result is still true.
	 */
	static boolean createAdobeMultiDexfile() {
		if (applicationDexFiles.size() > 0) {
			String mainDexFolder = applicationDexFiles.get(0)
					.getAbsolutePath();
			String tmpOutputFile = projectPrivateDir.getAbsolutePath() + File.separator + "multidex.keep" + ".tmp";
			String[] list_main_args = { "--list-main", mainDexFolder,
					tmpOutputFile };

			try {
				AppWrapper.main(list_main_args);
			} catch (Exception e1) {
				Log.getInstance().logException(e1);
				return false;
			}

			String line;
			BufferedReader in = null;
			PrintWriter out = null;
			try {
				// Opening the PrintWriter truncates any multidex.keep left from an earlier run.
				out = new PrintWriter(projectPrivateDir.getAbsolutePath() + File.separator + "multidex.keep");
				in = new BufferedReader(new FileReader(tmpOutputFile));

				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (!line.isEmpty()) { // skip empty lines
						if ( line.startsWith("com/adobe/air/") || line.startsWith("air/com/") || line.startsWith("android/support/multidex"))
						{
							out.println(line + ".class");
						}
					}
				}

				out.flush();

			} catch (IOException e) {
				Log.getInstance().logException(e);
				return false;
			}
			finally
			{
				try
				{
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				} catch (IOException e) {
				}
			}
		}

		return true;
	}
	
	/**
	 * scan the folder provided for classes.dex and any other classesxx.dex files
	 * 
	 * @param outputFolder folder to scan
	 * @return always true
	 */
	static boolean scanApplicationDexFiles(String outputFolder) {

		// Clearing first lets the same list be refilled from the wrapper output folder by
		// updateApplicationDexFile.
		applicationDexFiles.clear();
		File folder = new File(outputFolder);
		for (File file : folder.listFiles()) {
			if (file.getName().endsWith(".dex")) {
				// put main "classes.dex" in first element. only files that end with dex will reach this loop so in total, this category would contain 
				// classes.dex, classes2.dex, classes3.dex, ..., classesXX.dex
				if (file.getName().equals("classes.dex")) {
					applicationDexFiles.add(0, file);
				} else {
					applicationDexFiles.add(file);
				}
			}
		}
		return true;
	}


	static boolean unzipApk()
	{
		  // Wipe the previous run's inflated folder so stale files are not repacked into the new
		  // apk.
		  Utils.deleteDirectory(new File(apkOutputFolder));

		  byte[] buf = new byte[1024];
		  ZipInputStream zipinputstream = null;
		  ZipEntry zipentry;
		  try
		  {
		      zipinputstream = new ZipInputStream(new FileInputStream(inputAPK));
		      String outputFolderPath = new File(apkOutputFolder).getCanonicalPath() + File.separator;

		      zipentry = zipinputstream.getNextEntry();
		      while (zipentry != null) 
		      { 
		          //for each entry to be extracted
		          String entryName = zipentry.getName();
		          File newFile = new File(apkOutputFolder + File.separator + entryName);
		          // The canonical form resolves ".." segments, so an entry such as "../x" that
		          // would land in .safedk/x instead of .safedk/inflated_apk/ aborts the whole
		          // unzip and returns false. The trailing separator on the prefix keeps a sibling
		          // folder like "inflated_apk2" from matching.
		          if (!newFile.getCanonicalPath().startsWith(outputFolderPath))
		          {
		        	  throw new IOException("Entry is outside of the target folder: " + entryName);
		          }
		          // A folder entry such as "res/" (createApk writes them) is made as a folder, not a file.
		          if (zipentry.isDirectory())
		          {
		        	  newFile.mkdirs();
		        	  zipentry = zipinputstream.getNextEntry();
		        	  continue;
		          }
		          
		          //create the directory of this file if necessary
		          File parent = newFile.getParentFile();
		          if (parent != null)
		          {
		        	  parent.mkdirs();
		          }
		          
		          FileOutputStream fileoutputstream = new FileOutputStream(newFile);             
		          int n;
				while ((n = zipinputstream.read(buf)) > 0) 
				  {
				      fileoutputstream.write(buf, 0, n);
				  }

		          fileoutputstream.close(); 
		          zipentry = zipinputstream.getNextEntry();
		      }
		      zipinputstream.closeEntry();
		      
		  } catch (FileNotFoundException e) {
			Log.getInstance().logException(e);
			return false;
		  } catch (IOException e) {
			Log.getInstance().logException(e);
			return false;
		} finally
		  {
			  try {
				if (zipinputstream != null)
					zipinputstream.close();
			} catch (IOException e) {
			}
		  }
		  
		  Log.getInstance().logDebug("Unzipping " + inputAPK + " successful");
		    return true;
	}

	static boolean createApk()
	{
		System.out.print("Creating " + outputAPK);
		FileOutputStream fos = null;
        ZipOutputStream zipOut = null;
        
		try
		{
			fos = new FileOutputStream(outputAPK);
            zipOut = new ZipOutputStream(fos);
            
            // zip everything in apkOutputFolder
            File fileToZip = new File(apkOutputFolder);
            File[] files = fileToZip.listFiles();

            // Children are zipped with names relative to apkOutputFolder, so the folder itself is
            // not an entry in the apk.
            for (File file : files)
            {
            	zipFile(file, file.getName(), zipOut);
            }

		} catch (IOException e) {
			Log.getInstance().logException(e);
			return false;
		} finally
		{
			try {
				if (zipOut != null)
		            zipOut.close();
		        if ( fos != null)
		            fos.close();
		        
			} catch (IOException e) {
			}
		}
		
		return true;
	}

	
	/**
	 * Regular files become one entry each under their relative name. A directory gets an entry
	 * ending in "/", the zip separator on every system, before its children are added recursively.
	 */
	static void zipFile(File fileToZip, String fileName, ZipOutputStream zipOut) throws IOException {
		if (!fileToZip.isDirectory()) 
		{
			// zip regular file
			FileInputStream fis = new FileInputStream(fileToZip);
			ZipEntry zipEntry = new ZipEntry(fileName);
			zipOut.putNextEntry(zipEntry);
			byte[] bytes = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while ((length = fis.read(bytes)) >= 0) 
			{
				zipOut.write(bytes, 0, length);
			}
			fis.close();
        	return;
		}

		// zip directory
        File[] children = fileToZip.listFiles();
        ZipEntry zipEntry = new ZipEntry(fileName + "/");
        zipOut.putNextEntry(zipEntry);
        zipOut.closeEntry();
        for (File childFile : children) 
        {
        	zipFile(childFile, fileName + "/" + childFile.getName(), zipOut);
        }
    }

	/**
	 * Loads the properties file and requires apiKey, androidSDK, apkFile, versionName,
	 * versionCode, manifestFile and resPath. Only the SDK jar is checked for existence on disk;
	 * the manifest and res paths are taken as given.
	 */
	private static boolean setPathsAndVariables(String inputFile) {

		// creating file input stream
		try (FileReader input = new FileReader(inputFile)) {
			inputProps.load(input);
		} catch (IOException e) {
			Log.getInstance().logError("property file was not read " + inputFile);
			return false;
		}
		
		// apiKey validation
		if (inputProps.getProperty(API_KEY) == null)
		{
			Log.getInstance().logError("apiKey property was not found");
			return false;
		}
		
		// android sdk jar validation
		String sdkJarName = inputProps.getProperty(ANDROID_SDK);
		if (sdkJarName == null)
		{
			Log.getInstance().logError(ANDROID_SDK + " property was not found");
			return false;
		}
		
		bootClassPath = new File(sdkJarName);

		if (bootClassPath.exists() == false)
		{
			Log.getInstance().logError("android sdk jar was not found");
			return false;
		}
	
		// inputAPK validation
		inputAPK = inputProps.getProperty(APK_FILE);
		if (inputAPK == null)
		{
			Log.getInstance().logError("inputAPK property was not found");
			return false;
		}
		
		File inputApkFile = new File(inputAPK);
		
		// getParent is null for a bare name such as "game.apk", so a path with a folder is
		// required.
		rootProject = inputApkFile.getParent();
		if (rootProject == null)
		{
			Log.getInstance().logError("inputAPK should include full path to the apk file");
			return false;
		}

		// version primitives validation
		versionName = inputProps.getProperty(VERSION_NAME);
		if (versionName == null)
		{
			Log.getInstance().logError(VERSION_NAME + " property was not found");
			return false;
		}

		versionCode = inputProps.getProperty(VERSION_CODE);
		if (versionCode == null)
		{
			Log.getInstance().logError(VERSION_CODE + " property was not found");
			return false;
		}
	
		// androidManifestFile validation
		String manifest = inputProps.getProperty(MANIFEST_FILE);
		if (manifest == null)
		{
			Log.getInstance().logError(MANIFEST_FILE + " property was not found");
			return false;
		}
		androidManifestFile = new File(manifest);
			
		// resourceFolder validation
		String resPath = inputProps.getProperty(RES_PATH);
		if (resPath == null)
		{
			Log.getInstance().logError(RES_PATH + " property was not found");
			return false;
		}
		resourceFolder = new File(resPath);
		
		// full path of output apk file
		String outputApkFileNameString = inputApkFile.getName().replace(APK_EXTENSION, SAFEDK_UNSIGNED + APK_EXTENSION);
		if (outputApkFileNameString.equals(inputApkFile.getName())) {
			// a name without ".apk" keeps it whole, so the input apk is never overwritten
			outputApkFileNameString += SAFEDK_UNSIGNED + APK_EXTENSION;
		}
		outputAPK = rootProject + File.separator + outputApkFileNameString; 
		
		// private safedk folder to store .dex created using wrapper
		projectPrivateDir = new File(rootProject + File.separator + ".safedk");
		if (!projectPrivateDir.exists())
		{
			projectPrivateDir.mkdirs();
		}
		
		// Every working file lives under <apk folder>/.safedk, so removing that folder resets all
		// state between runs.
		apkOutputFolder = projectPrivateDir + File.separator + INFLATED_APK_FOLDER;
		
		// will hold extracted dex from android archive for reference when running AppWrapper
		projectSafedkDexDir = new File(projectPrivateDir + File.separator + "dex");
		if (!projectSafedkDexDir.exists())
		{
			projectSafedkDexDir.mkdirs();
		}
		
		return true;
	}

	/**
	 * The dex names built here must match entry names inside the plugin jar, because extractEntry
	 * looks them up by name. The versioned name resolves to "SafeDKAndroid-5.10.0.dex".
	 */
	private static boolean extractFilesFromPlugin() {
		// will point to extracted SafeDKAndroid dex
		String classesDexName = "SafeDKAndroid-{ver}.dex".replace("{ver}", "5.10.0");
		appDexFile = new File(projectSafedkDexDir + File.separator + classesDexName);
		
		// will point to extracted android-support-multidex.dex
		androidSupportMultidexFile = new File(projectSafedkDexDir + File.separator + "android-support-multidex.dex");
		
		// will point to current plugin jar file
		File classfile;
		try {
			// Locates the jar this class was loaded from; the bundled dex files are read from it.
			classfile = new File(NativePlugin.class.getProtectionDomain()
					.getCodeSource().getLocation().toURI().getPath());
		} catch (URISyntaxException e1) {
			Log.getInstance().logException(e1);
			return false;
		}
		
		// recreate the project level safedk dex folder
		if (projectSafedkDexDir.exists())
		{
            Utils.deleteDirectory(projectSafedkDexDir);
		}
		projectSafedkDexDir.mkdirs();
		
		// extract SafeDK dex and android-support-multidex dex
		try {
			JarUtils.extractEntry(classfile, appDexFile.getName(), projectSafedkDexDir);

			JarUtils.extractEntry(classfile, androidSupportMultidexFile.getName(), projectSafedkDexDir);
		} catch (IOException e) {
			Log.getInstance().logException(e);
			return false;
		}
		
		return true;
	}

	private static boolean wrapDex()
	{
		NativeWrapperProperties nativeWrapperProperties;
		boolean success = false;
		
		// create properties file to feed into the app wrapper
		try
		{
			nativeWrapperProperties = new NativeWrapperProperties(
					inputProps.getProperty(API_KEY), 
					inputProps.getProperty(COMPILE_URL), 
					inputProps.getProperty(SERVER_URL), 
					inputProps.getProperty(LOGGER_DEBUG_MODE),
					inputProps.getProperty(REPORT_INTERVAL),
					inputProps.getProperty(IS_ILOG),
					inputProps.getProperty(IS_MINIMAL_MAIN_DEX),
					projectPrivateDir.getAbsolutePath());
		}
		catch (Throwable exception)
		{
			Log.getInstance().logException(exception);
			return false;
		}

		// specify input class path in wrapper properties
		StringBuilder inputClassPathBuilder = new StringBuilder();
		
		// The classpath is joined with ':' in this order: app dex files, then the multidex support
		// dex, then the SafeDK dex. For example
		// "/p/.safedk/inflated_apk/classes.dex:/p/.safedk/dex/android-support-multidex.dex:/p/.safedk/dex/SafeDKAndroid-5.10.0.dex".
		for (File dexFile : applicationDexFiles)
		{
			inputClassPathBuilder.append(dexFile.getAbsolutePath() + ":");	
		}
		
		inputClassPathBuilder.append(androidSupportMultidexFile.getAbsolutePath() + ":");
		inputClassPathBuilder.append(appDexFile.getAbsolutePath());
		
		nativeWrapperProperties.setProperty("input_classpath", inputClassPathBuilder.toString());

		// list.enc
        File listEncFile = new File(projectPrivateDir.getAbsolutePath() + File.separator
                + "list.enc");
        nativeWrapperProperties.setProperty(SDKS_LIST_PATH, listEncFile.getAbsolutePath());

		// update manifest
		nativeWrapperProperties.setProperty("manifest_path", androidManifestFile.getAbsolutePath());
		
		// update resources path
		nativeWrapperProperties.setProperty("resources_dir", resourceFolder.getAbsolutePath());

		// update android sdk jar location
		nativeWrapperProperties.setProperty("boot_classpath", bootClassPath.getAbsolutePath());
		
		// create output folder under safedk
		File wrapperOutputFolder = new File(projectPrivateDir + File.separator + "Output/");
		// Clearing the output folder ensures updateApplicationDexFile copies only dex files
		// produced by this run.
		if (wrapperOutputFolder.exists())
		{
			Utils.deleteDirectory(wrapperOutputFolder);
		}
		
		wrapperOutputFolder.mkdirs();
		
		nativeWrapperProperties.setProperty("output_dir", wrapperOutputFolder.getAbsolutePath());
		
		// multidex support handling
		File multiDexFile = new File(projectPrivateDir.getAbsolutePath() + File.separator + "multidex.keep");
		
		if (multiDexFile.exists())
		{
			nativeWrapperProperties.setProperty("support_multidex", "true");
			nativeWrapperProperties.setProperty("multidex_keep_path", multiDexFile.getAbsolutePath());
		}
		
		//add version number and code
		nativeWrapperProperties.setProperty("version_name", versionName);
		nativeWrapperProperties.setProperty("version_code", versionCode);
		
		// input and output already set in properties file
		
		try
		{
			// provide all configuration by passing property file
			String[] wrapperArgs = new String[] {"--dex-no-manifest", nativeWrapperProperties.saveAndGetPropertiesPath() };
			AppWrapper.main(wrapperArgs);
		} catch (Exception e1) {
			Log.getInstance().logException(e1);
			return false;
		}
		//upload JSON file
        try {
        	UploadManager.uploadIfNeeded(projectPrivateDir.getAbsolutePath(),wrapperOutputFolder.getAbsolutePath() + File.separator + JsonOutputFile, 
        			20000, 50000, nativeWrapperProperties, new WrapperLogger());
		} catch (Throwable e) {
			//instrumentation succeeded but upload failed
		}
        if(UploadManager.apiKeyError)
        {
			System.out.print("Your SafeDK API key is invalid");
        }
        else
        {
        	// no API key error reported
        	success = true;
        }

		return success;
	}

	/**
	 * replace the old dex files in the inflated apk folder with the dex files from the wrapper output folder
	 * 
	 * @return true if all dex files were copied, false otherwise
	 */
	private static boolean updateApplicationDexFile() {

		// remove the old classesxx.dex files from inflated apk dir
		for (File file : applicationDexFiles) 
		{
			file.delete();
		}
		
		// After this call applicationDexFiles refers to the wrapper's Output files, not the
		// deleted inflated ones.
		scanApplicationDexFiles(projectPrivateDir + File.separator + "Output/");
		
		try
		{
			for (File file : applicationDexFiles) 
			{
				// Files are copied by name, so each wrapper dex takes the place of the same-named
				// dex in the inflated apk.
				Utils.copyFile(file.getAbsolutePath(),
						apkOutputFolder + File.separator + file.getName());
			}
        } catch (IOException e) {
			Log.getInstance().logException(e);
			return false;
		}

		return true;
	}

}
