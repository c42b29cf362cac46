/*
 * Runs the example application with URL-pattern tagging on, a mapping that fills the tag user from
 * X-User-Id or X-Uid, and a mapping named blank with no headers. It then checks the tags of the
 * spans each real HTTP call produces, and the interceptors given to user-info templates.
 */
package cn.calrania.tracing;

import static org.assertj.core.api.Assertions.assertThat;

import cn.calrania.tracing.component.resttemplate.ExtraTracingClientHttpRequestInterceptor;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.security.oauth2.resource.UserInfoRestTemplateCustomizer;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.support.BasicAuthenticationInterceptor;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails;
import org.springframework.test.context.TestPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import zipkin2.Span;

@TestPropertySource(properties = {"extra.tracing.trace-spring-mvc-url-pattern=true",
        "extra.tracing.trace-tag-header-mappings.user=X-User-Id,X-Uid", "extra.tracing.trace-tag-header-mappings.blank="})
class ExtraTracingTest extends TracingTestSupport {

    @Test
    void jsonPostIsAnsweredAndItsServerSpanTagged() throws Exception {
        String json = "{\"name\":\"ann\"}";
        assertThat(http.postForObject("/users/7?lang=en", entity(json, MediaType.APPLICATION_JSON, "X-Uid", "42"), String.class)).isEqualTo(json);
        // Only X-Uid is sent, so user comes from the second header; blank names no header and gets
        // no tag, and 200 is tagged even though it is a success.
        assertThat(next(Span.Kind.SERVER, "/users/7").tags()).containsEntry("http.query", "lang=en").containsEntry("http.body", json)
                .containsEntry("user", "42").doesNotContainKey("blank")
                .containsEntry("http.urlPattern", "/users/{id}").containsEntry("http.status_code", "200");
    }

    @Test
    void unmappedPathIsTaggedWithEmptyQueryAndHeaderAnd404() throws Exception {
        assertThat(http.getForEntity("/nothing", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // With no query and neither mapped header, both tags are still present, with empty values.
        assertThat(next(Span.Kind.SERVER, "/nothing").tags()).containsEntry("http.query", "").containsEntry("user", "")
                .containsEntry("http.status_code", "404");
    }

    @Test
    void formFieldsReachTheControllerAfterTheBodyIsTagged() throws Exception {
        HttpEntity<Object> form = entity("name=ann&x=%C3%A9", MediaType.APPLICATION_FORM_URLENCODED, "X-User-Id", "1", "X-Uid", "2");
        // The body was read for tagging before the controller ran, so these fields come from the
        // wrapper parsing the kept body; q comes from the query string, and %C3%A9 decodes to é.
        assertThat(http.postForObject("/form?q=1", form, Map.class)).containsEntry("name", "ann").containsEntry("x", "é").containsEntry("q", "1");
        // Both mapped headers are sent, and user is 1, the X-User-Id value, which is listed first;
        // the body tag is the raw, undecoded form.
        assertThat(next(Span.Kind.SERVER, "/form").tags()).containsEntry("http.body", "name=ann&x=%C3%A9").containsEntry("user", "1");
    }

    @Test
    void otherBodiesAreNotTaggedAndReachTheControllerIntact() throws Exception {
        byte[] data = {0, 1, 2, (byte) 255};
        // Octet-stream isn't tagged, and the bytes, including 0 and 255, come back unchanged.
        assertThat(http.postForObject("/users/7", entity(data, MediaType.APPLICATION_OCTET_STREAM), byte[].class)).isEqualTo(data);
        assertThat(next(Span.Kind.SERVER, "/users/7").tags()).doesNotContainKey("http.body");

        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("name", "ann");
        parts.add("file", new ByteArrayResource(data) {
            @Override
            public String getFilename() {
                return "data.bin";
            }
        });
        // Multipart isn't url-encoded, so the wrapper leaves its fields to the container.
        assertThat(http.postForObject("/form", entity(parts, MediaType.MULTIPART_FORM_DATA), Map.class)).containsEntry("name", "ann");
        assertThat(next(Span.Kind.SERVER, "/form").tags()).doesNotContainKey("http.body");
    }

    @Test
    void restTemplateClientSpansCarryBodyAndQuery() throws Exception {
        assertThat(http.getForObject("/call", String.class)).isEqualTo("{\"name\":\"ann\"}");
        // The inner call to /users/7 is reported before the outer /call client span, so the
        // assertions take them in that order; next discards any span it passes over.
        assertThat(next(Span.Kind.CLIENT, "/users/7").tags()).containsEntry("http.body", "{\"name\":\"ann\"}").containsEntry("http.query", "lang=en");
        assertThat(next(Span.Kind.CLIENT, "/call").tags()).containsEntry("http.query", "").doesNotContainKey("http.body");
    }

    @Test
    void userInfoTemplatesGetTheInterceptorOnceBeforeTheApplicationsCustomizer(@Autowired List<UserInfoRestTemplateCustomizer> customizers) {
        OAuth2RestTemplate template = new OAuth2RestTemplate(new AuthorizationCodeResourceDetails());
        for (int i = 0; i < 2; i++) {
            customizers.forEach(customizer -> customizer.customize(template));
        }
        // Two rounds of customizing add the tracing interceptor once, ahead of the application's
        // interceptor, while the application's customizer adds its BasicAuthenticationInterceptor
        // in every round.
        assertThat(template.getInterceptors()).extracting("class").containsExactly(ExtraTracingClientHttpRequestInterceptor.class,
                BasicAuthenticationInterceptor.class, BasicAuthenticationInterceptor.class);
    }
}
