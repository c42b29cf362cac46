/*
 * Holds the settings bound from properties under the "extra.tracing" prefix that decide which
 * request data gets tagged onto trace spans: the query string, selected headers, the request body,
 * and the Spring MVC URL pattern. The class has only fields with defaults plus getters and
 * setters. ExtraTagMvcInterceptor reads the getters on every request rather than copying them, so
 * each request uses the values held at that moment. The servlet and RestTemplate tag keys default
 * to the same names, "http.query" and "http.body", so spans from both sides share those keys
 * unless they are set apart.
 */
package cn.calrania.tracing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.http.MediaType;

/**
 * The "enabled" default of true matches the matchIfMissing = true on ExtraTagMvcInterceptor's
 * condition on extra.tracing.enabled, so the interceptor runs when the property is not set.
 */
@ConfigurationProperties(prefix = "extra.tracing")
public class ExtraTracingProperties {
    // 是否开启 Extra Tracing (日志打印/请求头存储到 Tag)
    private boolean enabled = true;

    // 是否开启打印的 Servlet RequestBody 到 Tag/Log
    private boolean traceServletRequestBody = true;

    // 支持打印的 MediaType 子类型 默认支持 表单、json、xml、plain
    private List<String> printableMediaSubTypes = new ArrayList<String>() {{
        // These are media subtypes, not full types: "x-www-form-urlencoded", "json", "xml" and
        // "plain". Calling setPrintableMediaSubTypes swaps out the whole list, so these four
        // defaults apply only when no list is set.
        add(MediaType.APPLICATION_FORM_URLENCODED.getSubtype());
        add(MediaType.APPLICATION_JSON.getSubtype());
        add(MediaType.APPLICATION_XML.getSubtype());
        add(MediaType.TEXT_PLAIN.getSubtype());
    }};

    // 根据 Content-Type 类型打印数据的长度限制
    private int maxPrintBodyBytes = 2048;

    // 日志打印的 servlet requestQuery，zipkin tag key
    private String servletRequestQueryTag = "http.query";

    // 日志打印的 servlet requestBody，zipkin tag key
    private String servletRequestBodyTag = "http.body";

    // 是否开启 springMvc urlPattern Tag追加
    private boolean traceSpringMvcUrlPattern = false;

    // springMvc urlPattern 的 zipkin tag key
    private String springMvcUrlPatternTag = "http.urlPattern";

    // 是否开启 TraceRestTemplate RequestBody 日志、Tag
    private boolean traceRestTemplateRequestBody = true;

    // 对 RestTemplate requestBody 打印的 zipkin tag key
    private String httpRequestBodyTag = "http.body";

    // 对 RestTemplate requestQuery 打印的 zipkin tag key
    private String httpRequestQueryTag = "http.query";

    // 是否开启header存储到 Zipkin Tag中
    private boolean extraServletHeaderEnabled = true;

    // 多个请求头名称的分隔符，默认使用逗号
    private String tagMultiHeaderSeparator = ",";

    // 保存请求头数据的 zipkin tag key => header name
    private Map<String, String> traceTagHeaderMappings = new HashMap<>();

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isTraceServletRequestBody() {
        return traceServletRequestBody;
    }

    public List<String> getPrintableMediaSubTypes() {
        return printableMediaSubTypes;
    }

    /**
     * This limit is passed to HttpBodyTraceHelper.getContentAsString together with the full body
     * bytes. The interceptor reads the whole body before the limit is used.
     */
    public int getMaxPrintBodyBytes() {
        return maxPrintBodyBytes;
    }

    public String getServletRequestQueryTag() {
        return servletRequestQueryTag;
    }

    public String getServletRequestBodyTag() {
        return servletRequestBodyTag;
    }

    public boolean isTraceSpringMvcUrlPattern() {
        return traceSpringMvcUrlPattern;
    }

    public String getSpringMvcUrlPatternTag() {
        return springMvcUrlPatternTag;
    }

    public boolean isTraceRestTemplateRequestBody() {
        return traceRestTemplateRequestBody;
    }

    public String getHttpRequestBodyTag() {
        return httpRequestBodyTag;
    }

    public String getHttpRequestQueryTag() {
        return httpRequestQueryTag;
    }

    public boolean isExtraServletHeaderEnabled() {
        return extraServletHeaderEnabled;
    }

    /**
     * The separator is passed to String.split, so it is read as a regular expression. Characters
     * such as "|" or "." would have to be escaped to act as literal separators.
     */
    public String getTagMultiHeaderSeparator() {
        return tagMultiHeaderSeparator;
    }

    /**
     * Each key is a tag name, and each value is one or more header names joined by the separator,
     * for example "client.ip" -> "X-Real-IP,X-Forwarded-For". When the map is null or empty, the
     * interceptor adds no header tags.
     */
    public Map<String, String> getTraceTagHeaderMappings() {
        return traceTagHeaderMappings;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTraceServletRequestBody(boolean traceServletRequestBody) {
        this.traceServletRequestBody = traceServletRequestBody;
    }

    public void setPrintableMediaSubTypes(List<String> printableMediaSubTypes) {
        this.printableMediaSubTypes = printableMediaSubTypes;
    }

    public void setMaxPrintBodyBytes(int maxPrintBodyBytes) {
        this.maxPrintBodyBytes = maxPrintBodyBytes;
    }

    public void setServletRequestQueryTag(String servletRequestQueryTag) {
        this.servletRequestQueryTag = servletRequestQueryTag;
    }

    public void setServletRequestBodyTag(String servletRequestBodyTag) {
        this.servletRequestBodyTag = servletRequestBodyTag;
    }

    public void setTraceSpringMvcUrlPattern(boolean traceSpringMvcUrlPattern) {
        this.traceSpringMvcUrlPattern = traceSpringMvcUrlPattern;
    }

    public void setSpringMvcUrlPatternTag(String springMvcUrlPatternTag) {
        this.springMvcUrlPatternTag = springMvcUrlPatternTag;
    }

    public void setTraceRestTemplateRequestBody(boolean traceRestTemplateRequestBody) {
        this.traceRestTemplateRequestBody = traceRestTemplateRequestBody;
    }

    public void setHttpRequestBodyTag(String httpRequestBodyTag) {
        this.httpRequestBodyTag = httpRequestBodyTag;
    }

    public void setHttpRequestQueryTag(String httpRequestQueryTag) {
        this.httpRequestQueryTag = httpRequestQueryTag;
    }

    public void setExtraServletHeaderEnabled(boolean extraServletHeaderEnabled) {
        this.extraServletHeaderEnabled = extraServletHeaderEnabled;
    }

    public void setTagMultiHeaderSeparator(String tagMultiHeaderSeparator) {
        this.tagMultiHeaderSeparator = tagMultiHeaderSeparator;
    }

    /**
     * A null map is allowed here, because the interceptor checks for null before it iterates.
     */
    public void setTraceTagHeaderMappings(Map<String, String> traceTagHeaderMappings) {
        this.traceTagHeaderMappings = traceTagHeaderMappings;
    }
}
