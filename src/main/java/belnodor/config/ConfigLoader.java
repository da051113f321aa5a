package belnodor.config;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import com.safedk.appwrapper.AppInstrumenter;
import belnodor.json.JsonObject;
import belnodor.json.JsonParser;
import belnodor.json.JsonSerializer;

/**
 * Loader for the "mapping" and "always_on" settings
 */
public final class ConfigLoader {  
    
    private static HashMap _classIdToName = new HashMap();
    private static Set _alwaysOn = new HashSet();
    
    /**
     * Replaces both tables with the JSON file's "mapping" object and "always_on" array. If the
     * file is missing, the error is logged and the previous tables stay in place.
     */
    public static void load(String pFile) {
        try {
            FileReader fr = new FileReader(pFile);
            JsonObject jo = new JsonParser().parse(fr).getAsObject();
            _classIdToName = (HashMap)new JsonSerializer().fromJson(jo.getObject("mapping"), HashMap.class);
            _alwaysOn = (Set)new JsonSerializer().fromJson(jo.getArray("always_on"), HashSet.class);
        } catch (FileNotFoundException e) {
            AppInstrumenter.logException(e);
        }
    }
}
