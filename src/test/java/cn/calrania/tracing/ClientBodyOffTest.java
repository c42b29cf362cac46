/*
 * Checks that with trace-rest-template-request-body off, the RestTemplate client span for /users/7
 * still gets the query tag but no body tag.
 */
package cn.calrania.tracing;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

import zipkin2.Span;

@TestPropertySource(properties = "extra.tracing.trace-rest-template-request-body=false")
class ClientBodyOffTest extends TracingTestSupport {

    @Test
    void clientSpansCarryNoBody() throws Exception {
        http.getForObject("/call", String.class);
        assertThat(next(Span.Kind.CLIENT, "/users/7").tags()).containsEntry("http.query", "lang=en").doesNotContainKey("http.body");
    }
}
