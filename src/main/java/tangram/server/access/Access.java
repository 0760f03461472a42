package tangram.server.access;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import tangram.lib.browser.BrwContext;
import tangram.lib.browser.BrwContextCache;
import tangram.lib.spring.HttpUtils;
import tangram.lib.spring.ResponseExceptionNoAccess;
import tangram.lib.spring.ResponseExceptionUnauthorized;
import tangram.server.admin.User;
import tangram.server.configuration.AppConfig;
import tangram.server.configuration.AppParams;

/**
 * Permission checks of the current user, and the browser contexts kept per user.
 */
@Component
public class Access {

    private final AppConfig appConfig;
    private final AppParams appParams;
    /**
     * Keyed by user id. This is a plain HashMap, and in this class it is only touched inside the
     * synchronized findBrwContext.
     */
    private final Map<String, BrwContextCache> brwContexts = new HashMap<>();

    public Access(AppConfig appConfig, AppParams appParams) {
        this.appConfig = appConfig;
        this.appParams = appParams;
    }

    /**
     * Without authentication everything passes; with it a request without a user is unauthorized and a
     * user without the permission has no access.
     */
    public void checkPermission(Permissions permission) {
        // The switch is checked before the user, so with authentication off even requests without
        // a user pass.
        if (!appConfig.isAuthentication()) return;
        User user = HttpUtils.getCurrentUser();
        if (user == null) throw new ResponseExceptionUnauthorized("Neprihlásený používateľ");
        if (!user.permissions.contains(permission)) throw new ResponseExceptionNoAccess("Používateľ " + user.id + " nemá oprávnenie " + permission);
    }

    /**
     * Browser context of the current user, saved state read from TN_PRM on first use.
     */
    public synchronized BrwContext findBrwContext(String brwName) throws Exception {
        String userId = HttpUtils.getCurrentUserId();
        // This class never removes entries, so the map holds one cache per distinct user id.
        return brwContexts.computeIfAbsent(userId, id -> new BrwContextCache()).get(appParams, userId, brwName);
    }
}
