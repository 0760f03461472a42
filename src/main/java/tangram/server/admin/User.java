/*
 * Holds a user's id, name and permission set in final fields; the set is kept exactly as passed
 * in.
 */
package tangram.server.admin;

import java.util.Set;

import tangram.server.access.Permissions;

/**
 * Signed-in user of the current request.
 */
public class User {
    public final String id;
    public final String meno;
    /**
     * Access.checkPermission tests this set with contains and refuses a permission that is not in
     * it.
     */
    public final Set<Permissions> permissions;

    public User(String id, String meno, Set<Permissions> permissions) {
        this.id = id;
        this.meno = meno;
        this.permissions = permissions;
    }
}
