/*
 * STAND-IN for the sign-in service of the ERP (not rebuilt here). With tangram.authentication=true it
 * reads HTTP Basic credentials: user "admin" with tangram.admin.password becomes the request's user
 * with every permission; any other request is left without a user.
 */
package tangram.stubs.signin;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import tangram.lib.spring.HttpUtils;
import tangram.server.access.Permissions;
import tangram.server.admin.User;
import tangram.server.configuration.AppConfig;

@Component
public class BasicSignIn implements HandlerInterceptor, WebMvcConfigurer {

    private final AppConfig appConfig;

    public BasicSignIn(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        if (appConfig.isAuthentication()) registry.addInterceptor(this);
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String header = request.getHeader("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            if (credentials.equals("admin:" + appConfig.getAdminPassword())) {
                HttpUtils.addRequestUser(request, new User("admin", "admin", EnumSet.allOf(Permissions.class)));
            }
        }
        return true;
    }
}
