/*
 * Static helpers that read the current user from the servlet request bound to the running thread.
 * addRequestUser stores the user as the "user" request attribute and the getters read it back
 * through RequestContextHolder, so they find a user only during a request where that attribute was
 * set.
 */
package tangram.lib.spring;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import tangram.lib.Str;
import tangram.server.admin.User;

public class HttpUtils {

    public static void addRequestUser(HttpServletRequest request, User user) {
        request.setAttribute("user", user);
    }

    public static HttpServletRequest getCurrentHttpRequest() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // Outside an HTTP request, or with non-servlet request attributes, prints an error and
        // returns null, which every getter below treats as no user.
        if (requestAttributes instanceof ServletRequestAttributes s) return s.getRequest();
        else {
            System.out.println("ERROR HttpUtils.getCurrentHttpRequest() not called in the context of an HTTP request");
            return null;
        }
    }

    public static User getCurrentUser() {
        HttpServletRequest request = getCurrentHttpRequest();
        if (request==null) return null;
        else {
            Object data = request.getAttribute("user");
            return (data instanceof User u) ? u : null;
        }
    }

    public static String getCurrentUserNameOrNull() {
        // Prefers meno, falling back to id when meno is null or empty.
        var user = getCurrentUser();
        if (user==null) return null;
        else return Str.isNonEmpty(user.meno) ? user.meno : user.id;
    }

    public static String getCurrentUserName() {
        String userName = getCurrentUserNameOrNull();
        return Str.isNonEmpty(userName) ? userName : "Anonymous";
    }

    public static String getCurrentUserId() {
        User user = getCurrentUser();
        return user != null ? user.id : "";
    }

    public static String getCurrentUserEmpId() {
        User user = getCurrentUser();
        return user != null ? user.id : "";
    }

}
