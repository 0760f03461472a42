/*
 * Base class for data objects. Its afterLoad and beforeSave hooks are empty so that subclasses can
 * override them, and dump renders the public fields as text.
 */
package tangram.lib.data;

import java.lang.reflect.Field;

import tangram.lib.Convert;
import tangram.lib.Str;

public class DataPOJO {
    public void afterLoad() {
    }

    public void beforeSave() {
    }

    /**
     * Writes the label, then NAME=value for each public non-null field. Text longer than 64
     * characters is cut with Str.take to 64 and followed by "...".
     */
    public String dump(String label) {
        StringBuilder result = new StringBuilder();
        result.append(label).append(": ");
        for (Field f : this.getClass().getFields()) {
            String fieldName = f.getName();
            try {
                Object fieldValue = f.get(this);
                if (fieldValue != null) {
                    String fieldText = Convert.toStr(fieldValue);
                    result.append(fieldName.toUpperCase()).append("=").append(fieldText.length() <= 64 ? fieldText : Str.take(fieldText, 64) + "...").append(" ");
                }
            } catch (IllegalAccessException e) {
                System.out.println("POJO toString error for field " + fieldName);
            }
        }
        return result.toString();
    }

}
