/*
 * Value types a browser column can have; each one selects how values are converted.
 */
package tangram.lib.browser;

public enum BrwColumnType {
    STRING, NUMBER, DATE, DATETIME, BOOLEAN, TIME
}
