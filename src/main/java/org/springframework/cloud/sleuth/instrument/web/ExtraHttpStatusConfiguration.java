package org.springframework.cloud.sleuth.instrument.web;

import brave.http.HttpResponseParser;
import brave.http.HttpTags;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Brave's response parsing tags the status of a server span only outside 2xx. This parser keeps
 * that parsing and tags the status of every server span.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(value = "extra.tracing.enabled", matchIfMissing = true)
public class ExtraHttpStatusConfiguration {

	@Bean
	@HttpServerResponseParser
	HttpResponseParser extraHttpServerResponseParser() {
		return (response, context, span) -> {
			HttpResponseParser.DEFAULT.parse(response, context, span);
			HttpTags.STATUS_CODE.tag(response, context, span);
		};
	}

}
