/*
 * Loads browser models from JSON files and keeps them in a static cache keyed by the lower-cased
 * model name. getModel checks the cache first; otherwise it reads app/brw_<name>.json, parses and
 * normalizes it through loadFromStr, then stores the result.
 */
package tangram.lib.browser;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.nio.file.Path;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tangram.lib.FileUtils;
import tangram.lib.data.JSON;

public class BrwModels {
  private static final Logger logger = LoggerFactory.getLogger(BrwModels.class);

  private BrwModels() {
  }

  private static final HashMap<String, BrwModel> models = new HashMap<>();  // NOSONAR

  /**
   * Synchronized so that concurrent first requests for one name load the file once. Every caller
   * gets the same instance. A failed load is not cached, so the next call tries again.
   */
  public static synchronized BrwModel getModel(String modelName) throws Exception {
    String key = modelName.toLowerCase();
    if (models.containsKey(key)) {
      return models.get(key);
    }
    // The path is relative to the working directory and uses the name as passed, while the cache
    // key ignores case.
    BrwModel model = loadFromFile(Path.of("app", "brw_" + modelName + ".json").toString());
    models.put(key, model);
    logger.debug("LOADED NEW MODEL " + modelName + "\n" + model);
    return model;
  }

  public static BrwModel loadFromStr(String json) throws JsonProcessingException {
    BrwModel model = JSON.readFromString(BrwModel.class, json);
    model.normalize();
    return model;
  }

  public static BrwModel loadFromFile(String fileName) throws Exception {
    try {
      String json = FileUtils.fileRead(fileName);
      return loadFromStr(json);
    } catch (Exception e) {
      String msg = "Loading BrwModel from file, ERROR=" + e.getMessage();
      logger.error(msg, e);
      throw new Exception(msg, e);
    }
  }

}
