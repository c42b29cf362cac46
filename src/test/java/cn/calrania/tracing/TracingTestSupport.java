/*
 * Boots the example application on a random port with a test reporter that puts every finished
 * span into a static queue, which is emptied before each test. Tests call the app through
 * TestRestTemplate, build requests with entity, and pull spans with next. next consumes the queue
 * in report order, so each test must ask for spans in the order they finish.
 */
package cn.calrania.tracing;

import cn.calrania.tracing.example.ExampleApplication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.security.oauth2.resource.UserInfoRestTemplateCustomizer;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.support.BasicAuthenticationInterceptor;

import zipkin2.Span;
import zipkin2.reporter.Reporter;

/**
 * Starts the example application and collects the spans it reports.
 */
@SpringBootTest(classes = {ExampleApplication.class, TracingTestSupport.Spans.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class TracingTestSupport {

    // Static, so the static reporter bean method can add to it.
    private static final BlockingQueue<Span> SPANS = new LinkedBlockingQueue<>();

    @Autowired
    TestRestTemplate http;

    @BeforeEach
    void forgetEarlierSpans() {
        SPANS.clear();
    }

    // 请求实体：headers 为成对的名称与值
    static HttpEntity<Object> entity(Object body, MediaType type, String... headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(type);
        // Headers come in name-and-value pairs; an odd count makes headers[i + 1] run past the end
        // of the array.
        for (int i = 0; i < headers.length; i += 2) {
            httpHeaders.add(headers[i], headers[i + 1]);
        }
        return new HttpEntity<>(body, httpHeaders);
    }

    // 取出下一个该类型、该路径的 span，跳过其他 span
    static Span next(Span.Kind kind, String path) throws InterruptedException {
        // Waits up to five seconds for each span, since a span may be reported after the call that
        // produced it returns; spans skipped here are gone for later calls.
        for (Span span; (span = SPANS.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (span.kind() == kind && path.equals(span.tags().get("http.path"))) {
                return span;
            }
        }
        throw new AssertionError("no " + kind + " span of " + path + " reported");
    }

    @TestConfiguration
    static class Spans {

        @Bean
        static Reporter<Span> collectingReporter() {
            return SPANS::add;
        }

        // 应用自己的 user-info 定制器
        @Bean
        static UserInfoRestTemplateCustomizer basicAuthUserInfoCustomizer() {
            // Adds a new interceptor on every call, with no check for duplicates.
            return template -> template.getInterceptors().add(new BasicAuthenticationInterceptor("user", "secret"));
        }
    }
}
