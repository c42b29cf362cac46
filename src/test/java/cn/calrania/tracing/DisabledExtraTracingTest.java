/*
 * Runs the example application with extra.tracing.enabled=false and checks that no extra behaviour
 * is left: server spans lack the added tags, and user-info templates get no tracing interceptor.
 */
package cn.calrania.tracing;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.security.oauth2.resource.UserInfoRestTemplateCustomizer;
import org.springframework.http.MediaType;
import org.springframework.http.client.support.BasicAuthenticationInterceptor;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails;
import org.springframework.test.context.TestPropertySource;

import zipkin2.Span;

@TestPropertySource(properties = "extra.tracing.enabled=false")
class DisabledExtraTracingTest extends TracingTestSupport {

    @Test
    void serverSpansCarryNoExtraTags() throws Exception {
        String json = "{\"name\":\"ann\"}";
        // The echo still works, so the controller can still read the body when nothing wraps the
        // request.
        assertThat(http.postForObject("/users/7?lang=en", entity(json, MediaType.APPLICATION_JSON), String.class)).isEqualTo(json);
        // A 200 response gets no status tag here, because only the extra response parser tags
        // statuses inside 2xx.
        assertThat(next(Span.Kind.SERVER, "/users/7").tags()).doesNotContainKeys("http.query", "http.body", "http.status_code");
    }

    @Test
    void userInfoTemplatesGetOnlyTheApplicationsInterceptor(@Autowired List<UserInfoRestTemplateCustomizer> customizers) {
        OAuth2RestTemplate template = new OAuth2RestTemplate(new AuthorizationCodeResourceDetails());
        customizers.forEach(customizer -> customizer.customize(template));
        // Only the application's own customizer adds anything, so one
        // BasicAuthenticationInterceptor is the whole list.
        assertThat(template.getInterceptors()).extracting("class").containsExactly(BasicAuthenticationInterceptor.class);
    }
}
