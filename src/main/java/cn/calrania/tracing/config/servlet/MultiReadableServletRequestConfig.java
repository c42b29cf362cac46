package cn.calrania.tracing.config.servlet;

import cn.calrania.tracing.component.servlet.MultiReadableHttpServletRequest;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wraps each request, so that the request the interceptor receives can have its body read again.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(value = "extra.tracing.enabled", matchIfMissing = true)
public class MultiReadableServletRequestConfig {

    @Bean
    public Filter multiReadableRequestFilter() {
        return (request, response, chain) -> chain.doFilter(new MultiReadableHttpServletRequest((HttpServletRequest) request), response);
    }
}
