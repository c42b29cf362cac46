/*
 * Adds an ExtraTracingClientHttpRequestInterceptor to each RestTemplate passed to customize. A new
 * ExtraRestTemplateInterceptorInjector is built for each template around the one shared
 * interceptor, and the injector handles placing it.
 */
package org.springframework.cloud.sleuth.instrument.web.client;

import cn.calrania.tracing.component.resttemplate.ExtraTracingClientHttpRequestInterceptor;

import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.web.client.RestTemplate;

class ExtraTraceRestTemplateCustomizer implements RestTemplateCustomizer {

	private final ExtraTracingClientHttpRequestInterceptor interceptor;

	ExtraTraceRestTemplateCustomizer(ExtraTracingClientHttpRequestInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	@Override
	public void customize(RestTemplate restTemplate) {
		new ExtraRestTemplateInterceptorInjector(this.interceptor)
				.inject(restTemplate);
	}

}
