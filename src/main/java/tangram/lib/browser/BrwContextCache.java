/*
 * Finds a browser context by name in three steps. It first checks this object's in-memory map,
 * then JSON stored in the user parameters under BRWCONTEXT_ plus the name, and finally creates a
 * new context. Each result is put in the map, so later calls return the same object.
 */
package tangram.lib.browser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tangram.lib.Str;
import tangram.lib.data.JSON;
import tangram.server.configuration.AppParams;

public class BrwContextCache {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Map<String, BrwContext>  cache = new LinkedHashMap<>();
    
    public BrwContext get(AppParams params, String userId, String brwName) throws Exception{
        logger.debug("Load BRW context user="+userId+" browser="+brwName);
        // The map is keyed only by browser name, and userId is set only on newly created contexts.
        BrwContext brwContext = cache.get(brwName);
        if (brwContext != null){
            logger.debug("loaded from cache");
            return brwContext;
        }
        String savedContext = params.getStrUser(createKey(brwName), null);
        if (Str.isNonEmpty(savedContext)){
            brwContext = JSON.readFromString(BrwContext.class, savedContext);
            cache.put(brwName, brwContext);
            logger.debug("loaded from database");
            return brwContext;
        }
        brwContext = new BrwContext().setUserId(userId).setBrowserName(brwName);
        cache.put(brwName, brwContext);
        logger.debug("created new context");
        return brwContext;
    }
    
    private String createKey(String browserName){
        return "BRWCONTEXT_"+browserName;
    }
}
