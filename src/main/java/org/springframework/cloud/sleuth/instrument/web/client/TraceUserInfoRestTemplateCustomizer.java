package org.springframework.cloud.sleuth.instrument.web.client;

import cn.calrania.tracing.component.resttemplate.ExtraTracingClientHttpRequestInterceptor;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.autoconfigure.security.oauth2.resource.UserInfoRestTemplateCustomizer;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;

/**
 * Adds the extra tracing interceptor, when there is one, to OAuth2 user-info templates, then
 * optionally runs another customizer after it.
 */
class TraceUserInfoRestTemplateCustomizer implements UserInfoRestTemplateCustomizer {

	private final BeanFactory beanFactory;

	private final Object delegate;

	TraceUserInfoRestTemplateCustomizer(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
		this.delegate = null;
	}

	TraceUserInfoRestTemplateCustomizer(BeanFactory beanFactory, Object bean) {
		this.beanFactory = beanFactory;
		this.delegate = bean;
	}

	@Override
	public void customize(OAuth2RestTemplate template) {
		// The interceptor is looked up when a template is customized, not when this object is
		// built. It is absent when extra.tracing.enabled is false; nothing is injected then.
		this.beanFactory.getBeanProvider(ExtraTracingClientHttpRequestInterceptor.class)
				.ifAvailable(interceptor -> new ExtraRestTemplateInterceptorInjector(interceptor)
						.inject(template));
		// The delegate runs after injection. It must be a UserInfoRestTemplateCustomizer or the
		// cast fails. The one-argument constructor leaves no delegate.
		if (this.delegate != null) {
			((UserInfoRestTemplateCustomizer) this.delegate).customize(template);
		}
	}

}
