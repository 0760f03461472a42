/*
 * Reads and writes string parameters in the TN_PRM table through DB, replacing an empty or missing
 * value with the caller's default. The User variants scope a key to the current user by prefixing
 * it with the user id and a hash, so each user gets a separate row.
 */
package tangram.server.configuration;

import java.util.Map;

import org.springframework.stereotype.Component;

import tangram.lib.Str;
import tangram.lib.spring.DB;
import tangram.lib.spring.HttpUtils;

@Component
public class AppParams {

    private final DB db;
    private final String TABLE = "TN_PRM";
    private final String KEY = "xx";
    private final String FIELD = "valstr";

    public AppParams(DB db) {
        this.db = db;
    }

    public String getStr(String key, String defaultValue) {
        String value = db.selectString(TABLE, FIELD, key);
        // A stored empty string counts as missing, so the default is returned for it too.
        return Str.isNonEmpty(value) ? value : defaultValue;
    }

    public String getStrUser(String key, String defaultValue) {
        return getStr(createUserKey(key), defaultValue);
    }

    /**
     * Only inserts when the key has no row yet, and skips the update when the value is
     * unchanged.
     */
    public void setStr(String key, String value) {
        // With null as the default, a row holding an empty string reads back as null here.
        String oldValue = getStr(key, null);
        if (!db.exist(TABLE, key)) {
            db.insert(TABLE, Map.of(KEY, key, FIELD, value));
        } else if (!Str.equals(value, oldValue)) {
            db.updateTable(TABLE, key, Map.of(FIELD, value));
        }
    }

    public void setStrUser(String key, String value) {
        setStr(createUserKey(key), value);
    }

    private String createUserKey(String key) {
        // Example: user id 42 and key theme give the stored key 42#theme.
        return HttpUtils.getCurrentUserId() + "#" + key;
    }
}
