/*
 * Holds one id and name entry plus an uppercase ASCII form of the name, which is left out of JSON
 * and kept in step by the constructor and setName.
 */
package tangram.server.common;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import tangram.lib.Str;

public final class ListUniModel {

    @Schema(pattern = "xx", description = "Kód (unique ID)", example = "001")
    public String id;

    @Schema(pattern = "nazov", description = "Názov", example = "Názov ku kódu 001")
    public String name;

    @JsonIgnore
    private String nameAscii;

    /**
     * Leaves every field null, and nameAscii stays null unless setName is called afterwards.
     */
    public ListUniModel() {
    }

    public ListUniModel(String id, String name) {
        this.id = Str.safe(id);
        this.name = Str.safe(name);
        // Derived from the raw name argument rather than from the Str.safe result.
        this.nameAscii = Str.asciiUpper(name);
    }

    @Override
    public String toString() {
        return "ListUniModel[id=" + id + " name=" + name + "]";
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        // Unlike the two-argument constructor, the name is stored as given, without Str.safe.
        this.name = name;
        this.nameAscii = Str.asciiUpper(name);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNameAscii() {
        return nameAscii;
    }
}
