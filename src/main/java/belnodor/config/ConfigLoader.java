/*
 * Reads a JSON settings file into two static collections: the "mapping" object becomes a HashMap
 * and the "always_on" array a HashSet.
 */
package belnodor.config;

import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import com.safedk.appwrapper.AppInstrumenter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Gson;

/**
 * Loader for the "mapping" and "always_on" settings
 */
public final class ConfigLoader {  
    
    private static HashMap _classIdToName = new HashMap();
    private static Set _alwaysOn = new HashSet();
    
    public static void load(String pFile) {
        try (FileReader fr = new FileReader(pFile)) {
            JsonObject jo = new JsonParser().parse(fr).getAsJsonObject();
            _classIdToName = (HashMap)new Gson().fromJson(jo.getAsJsonObject("mapping"), HashMap.class);
            _alwaysOn = (Set)new Gson().fromJson(jo.getAsJsonArray("always_on"), HashSet.class);
        } catch (IOException e) {
            AppInstrumenter.logException(e);
        }
    }
}
