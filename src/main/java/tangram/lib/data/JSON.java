/*
 * Holds one shared Jackson mapper that reads JSON text into a class, writes objects as JSON text
 * and converts between shapes such as a map and a POJO, with java.time values as ISO text.
 */
package tangram.lib.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Jackson with java.time support; dates are written as ISO text.
 */
public class JSON {

    /**
     * Built once and reused from every thread. Extra keys in the input are ignored instead of
     * raising an error.
     */
    private static final ObjectMapper mapper = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    private JSON() {
    }

    public static <T> T readFromString(Class<T> resultClass, String json) throws JsonProcessingException {
        return mapper.readValue(json, resultClass);
    }

    public static String writeToString(Object data) throws JsonProcessingException {
        return mapper.writeValueAsString(data);
    }

    /**
     * Converts in memory without producing JSON text, using the same settings as reading.
     */
    public static <T> T convert(Object data, Class<T> resultClass) {
        return mapper.convertValue(data, resultClass);
    }
}
