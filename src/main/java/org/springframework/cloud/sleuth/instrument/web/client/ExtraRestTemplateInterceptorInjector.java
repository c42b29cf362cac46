package org.springframework.cloud.sleuth.instrument.web.client;

import java.util.List;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

/**
 * Puts the interceptor last, once: Sleuth's injector always puts its own first, so this one runs
 * inside Sleuth's client span.
 */
class ExtraRestTemplateInterceptorInjector {

	private final ClientHttpRequestInterceptor interceptor;

	ExtraRestTemplateInterceptorInjector(ClientHttpRequestInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	void inject(RestTemplate restTemplate) {
		List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
		if (!interceptors.contains(this.interceptor)) {
			interceptors.add(this.interceptor);
		}
	}

}
