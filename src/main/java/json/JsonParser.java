/*
 * Static shortcuts over fastjson: one turns JSON text into a list of the given class, the other
 * into a single object of that class.
 */
package json;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * JSON text to beans (public fields / setters).
 */
public class JsonParser {

    public static <T> List<T> parseList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
