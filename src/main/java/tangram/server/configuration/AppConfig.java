/*
 * Loads application settings from Spring properties, each with a fallback default when the
 * property is missing, and exposes them through getters. The constructor reads the documents
 * directory once and pushes it into DocumentsCore as a static setting, so it is in place as soon
 * as this configuration bean is built. It also supplies the Mustache compiler bean for templates,
 * whose formatter renders dates in a fixed pattern and null values as empty text.
 */
package tangram.server.configuration;

import com.samskivert.mustache.Mustache;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

import tangram.lib.Convert;
import tangram.lib.documents.DocumentsCore;

@Configuration
public class AppConfig {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${tangram.authentication:false}")
    private boolean authentication;

    @Value("${tangram.admin.password:ADMIN_PASSWORD_PLACEHOLDER}")
    private String adminPassword;

    @Value("${tangram.order.print:false}")
    private boolean orderPrint;

    @Value("${tangram.order.druh:ESHOP}")
    private String orderDruh;

    @Value("${tangram.order.delivery_shop:ESHOP}")
    private String orderDeliveryShop;

    @Value("${tangram.default.censkup:001}")
    private String defaultCenskup;

    @Value("${tangram.products.eshop:true}")
    private boolean eshopOnly;

    private final Environment environment;
    private final String documentsDirectory;

    public Environment getEnvironment() {
        return environment;
    }

    public String getDocumentsDirectory() {
        return documentsDirectory;
    }

    public boolean isAuthentication() {
        return authentication;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public boolean isOrderPrint() {
        return orderPrint;
    }

    public String getOrderDruh() {
        return orderDruh;
    }

    public String getOrderDeliveryShop() {
        return orderDeliveryShop;
    }

    public String getDefaultCenskup() {
        return defaultCenskup;
    }

    public boolean isEshopOnly() {
        return eshopOnly;
    }

    public AppConfig(Environment environment) {
        this.environment = environment;
        // DOCUMENTS
        documentsDirectory = environment.getProperty("tangram.documents.directory", "");
        logger.info("DOCUMENTS DIRECTORY = " + documentsDirectory);
        DocumentsCore.setDocumentsDirectory(documentsDirectory);
    }

    @Bean
    public Mustache.Compiler configureMustache(Mustache.TemplateLoader mustacheTemplateLoader) {
        logger.debug("Customizing Mustache Compiler (Formatter and DefaultValue)");
        // A local class, used only by this bean method to build the formatter.
        class MyFormatter implements Mustache.Formatter {
            @Override
            public String format(Object o) {
                // Null renders as empty text, matching defaultValue("") below for variables the
                // template cannot resolve.
                if (o == null) {
                    return "";
                }
                // LocalDate is tested before LocalDateTime; the two types are unrelated, so the
                // order only affects readability.
                if (o instanceof LocalDate date) {
                    return Convert.formatDDMMYYYY(date);
                }
                if (o instanceof LocalDateTime dateTime) {
                    return Convert.formatDMYHMS(dateTime);
                }
                // Any other type falls back to its toString through String.valueOf.
                return String.valueOf(o);
            }
        }
        // defaultValue("") makes missing or null template variables render as empty text instead
        // of failing, and the injected loader resolves partials.
        return Mustache.compiler().defaultValue("").withLoader(mustacheTemplateLoader).withFormatter(new MyFormatter());
    }

}
