/*
 * A Spring MVC interceptor that registers itself through WebMvcConfigurer. Before each handler
 * runs, it adds tags to the span stored as a request attribute: the query string, the configured
 * headers, the body when it can be read, and optionally the matched URL pattern. All tag keys and
 * switches come from ExtraTracingProperties. It never stops a request, and its post-handle
 * callbacks do nothing. The whole configuration is skipped only when extra.tracing.enabled is
 * false.
 */
package cn.calrania.tracing.config.mvc;

import brave.SpanCustomizer;

import cn.calrania.tracing.ExtraTracingProperties;
import cn.calrania.tracing.component.servlet.MultiReadableHttpServletRequest;
import cn.calrania.tracing.helper.HttpBodyTraceHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@ConditionalOnProperty(value = "extra.tracing.enabled", matchIfMissing = true)
@EnableConfigurationProperties(ExtraTracingProperties.class)
public class ExtraTagMvcInterceptor implements HandlerInterceptor, WebMvcConfigurer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtraTagMvcInterceptor.class);

    private final ExtraTracingProperties properties;

    public ExtraTagMvcInterceptor(ExtraTracingProperties properties) {
        this.properties = properties;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {

        // The span must already be stored as a request attribute under the SpanCustomizer class
        // name, because every tag below is added through it.
        SpanCustomizer span = (SpanCustomizer) request.getAttribute(SpanCustomizer.class.getName());
        // When there is no query string, the tag is set to an empty string, so this key is present
        // on every span.
        span.tag(properties.getServletRequestQueryTag(), Objects.toString(request.getQueryString(), ""));
        if (properties.isExtraServletHeaderEnabled() && properties.getTraceTagHeaderMappings() != null && !properties.getTraceTagHeaderMappings().isEmpty()) {
            properties.getTraceTagHeaderMappings().entrySet().stream().forEach(entry -> {
                String tagName = entry.getKey();
                String headerNames = entry.getValue();
                // The return only ends this lambda call. An invalid entry is logged and skipped,
                // and the remaining mappings are still handled.
                if (!StringUtils.hasText(tagName) || !StringUtils.hasText(headerNames)) {
                    LOGGER.error("detect invalid traceTagHeaderMappings: {}", entry);
                    return;
                }
                // first non-empty header among the configured names wins
                Optional<String> result = Arrays.stream(headerNames.split(properties.getTagMultiHeaderSeparator()))
                        .map(name -> Objects.toString(request.getHeader(name), ""))
                        .filter(e -> !StringUtils.isEmpty(e)).findFirst();
                span.tag(tagName, result.orElse(""));
            });
        }
        // The body is read only when the request is a MultiReadableHttpServletRequest. The input
        // stream of any other request is never touched here, so the handler can still read it.
        if (properties.isTraceServletRequestBody() && request instanceof MultiReadableHttpServletRequest && HttpBodyTraceHelper.isContentTypePrintable(properties.getPrintableMediaSubTypes(), request.getContentType())) {
            try {
                byte[] data = StreamUtils.copyToByteArray(request.getInputStream());
                String requestBody = HttpBodyTraceHelper.getContentAsString(data, properties.getMaxPrintBodyBytes(), request.getCharacterEncoding());
                span.tag(properties.getServletRequestBodyTag(), requestBody);
                LOGGER.debug("request body:{}", requestBody);
            } catch (IOException e) {
                // When the read fails, the error is logged and no body tag is added. The request
                // still goes on to the handler.
                LOGGER.error(e.getMessage(), e);
            }
        }
        if (properties.isTraceSpringMvcUrlPattern()) {
            // The handler mapping sets this attribute before the interceptors run, for example
            // "/users/{id}" for "/users/42". When it is absent, the tag is "".
            String urlPattern = Objects.toString(request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE), "");
            span.tag(properties.getSpringMvcUrlPatternTag(), urlPattern);
        }
        // Returning true lets the handler chain continue.
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The same instance is registered as the interceptor, so it shares the one properties
        // object.
        registry.addInterceptor(this);
    }
}
