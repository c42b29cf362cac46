/*
 * Serves three endpoints for the tests: an echo of any POST body, a form endpoint that returns its
 * request parameters, and /call. /call posts JSON to the echo through a RestTemplate built from
 * the injected RestTemplateBuilder, so that template carries whatever customizations the builder
 * applies.
 */
package cn.calrania.tracing.example;

import brave.sampler.Sampler;

import cn.calrania.tracing.EnableExtraTracing;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import zipkin2.Span;
import zipkin2.codec.SpanBytesEncoder;
import zipkin2.reporter.Reporter;

/**
 * Example host application: every request is sampled, and each finished span is printed on the
 * console as JSON, standing in for a Zipkin server.
 */
@EnableExtraTracing
@RestController
@SpringBootApplication(exclude = SecurityAutoConfiguration.class)
public class ExampleApplication {

    private final RestTemplate restTemplate;

    public ExampleApplication(RestTemplateBuilder builder) {
        // Built once in the constructor and shared by every /call request.
        this.restTemplate = builder.build();
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    Sampler sampler() {
        // Sampling every request makes sure each call in the tests yields spans.
        return Sampler.ALWAYS_SAMPLE;
    }

    @Bean
    Reporter<Span> consoleReporter() {
        return span -> System.out.println(new String(SpanBytesEncoder.JSON_V2.encode(span), StandardCharsets.UTF_8));
    }

    // 原样返回请求体（JSON、XML、文本或二进制）
    @PostMapping("/users/{id}")
    byte[] user(@RequestBody byte[] body) {
        return body;
    }

    @PostMapping("/form")
    Map<String, String> form(@RequestParam Map<String, String> fields) {
        // A Map<String, String> keeps only the first value of each name, and it holds query and
        // body fields alike, because the request's parameter map supplies both.
        return fields;
    }

    // 通过 RestTemplate 调用本应用的 /users/7
    @GetMapping("/call")
    String call(HttpServletRequest request) {
        // The singleton map is sent as the JSON {"name":"ann"}, and the port comes from the
        // running server, which the tests start on a random port.
        return restTemplate.postForObject("http://localhost:" + request.getLocalPort() + "/users/7?lang=en",
                Collections.singletonMap("name", "ann"), String.class);
    }
}
