package cn.calrania.tracing;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;

import zipkin2.Span;

@TestPropertySource(properties = "extra.tracing.enabled=false")
class DisabledExtraTracingTest extends TracingTestSupport {

    @Test
    void serverSpansCarryNoExtraTags() throws Exception {
        String json = "{\"name\":\"ann\"}";
        assertThat(http.postForObject("/users/7?lang=en", entity(json, MediaType.APPLICATION_JSON), String.class)).isEqualTo(json);
        assertThat(next(Span.Kind.SERVER, "/users/7").tags()).doesNotContainKeys("http.query", "http.body", "http.status_code");
    }
}
