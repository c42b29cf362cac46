/*
 * Registers, unless extra.tracing.enabled is false (it is on when the property is missing), one
 * extra tracing interceptor bound to ExtraTracingProperties and a RestTemplate customizer that
 * receives it.
 */
package org.springframework.cloud.sleuth.instrument.web.client;

import brave.SpanCustomizer;
import cn.calrania.tracing.ExtraTracingProperties;
import cn.calrania.tracing.component.resttemplate.ExtraTracingClientHttpRequestInterceptor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Gives every RestTemplate built from Spring Boot's RestTemplateBuilder the extra tracing
 * interceptor. OAuth2 user-info templates get it from TraceUserInfoRestTemplateCustomizer, which
 * Sleuth creates.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(value = "extra.tracing.enabled", matchIfMissing = true)
@EnableConfigurationProperties(ExtraTracingProperties.class)
public class ExtraTraceWebClientAutoConfiguration {

	@Bean
	ExtraTracingClientHttpRequestInterceptor extraTracingClientHttpRequestInterceptor(@Lazy SpanCustomizer spanCustomizer,
			ExtraTracingProperties properties) {
		return new ExtraTracingClientHttpRequestInterceptor(spanCustomizer, properties);
	}

	/**
	 * The customizer receives the same interceptor instance as the bean above.
	 */
	@Bean
	ExtraTraceRestTemplateCustomizer extraTraceRestTemplateCustomizer(ExtraTracingClientHttpRequestInterceptor interceptor) {
		return new ExtraTraceRestTemplateCustomizer(interceptor);
	}

}
