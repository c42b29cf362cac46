/*
 * Adds the outgoing request's raw query and, when body tracing is on and the Content-Type is
 * printable, its body cut to the configured byte limit, as tags on the current span. The request
 * and body are then passed on unchanged to the rest of the chain.
 */
package cn.calrania.tracing.component.resttemplate;

import brave.SpanCustomizer;

import cn.calrania.tracing.ExtraTracingProperties;
import cn.calrania.tracing.helper.HttpBodyTraceHelper;

import java.io.IOException;
import java.util.Objects;

import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Tags the current span, which is the client span that Sleuth's interceptor opened before this one
 * runs, with the request's query and body.
 */
public class ExtraTracingClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {

    private final SpanCustomizer span;

    private final ExtraTracingProperties properties;

    public ExtraTracingClientHttpRequestInterceptor(SpanCustomizer span, ExtraTracingProperties properties) {
        this.span = span;
        this.properties = properties;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // A request without a query is tagged with an empty string rather than left untagged, so a
        // call to /call is tagged http.query="".
        span.tag(properties.getHttpRequestQueryTag(), Objects.toString(request.getURI().getRawQuery(), ""));
        MediaType contentType = request.getHeaders().getContentType();
        // A missing Content-Type becomes null, and the helper treats null as not printable, so
        // contentType is never null on the next line; without a charset the body decodes as UTF-8.
        if (properties.isTraceRestTemplateRequestBody() && HttpBodyTraceHelper.isContentTypePrintable(properties.getPrintableMediaSubTypes(), Objects.toString(contentType, null))) {
            span.tag(properties.getHttpRequestBodyTag(), HttpBodyTraceHelper.getContentAsString(body, properties.getMaxPrintBodyBytes(), Objects.toString(contentType.getCharset(), null)));
        }
        return execution.execute(request, body);
    }
}
