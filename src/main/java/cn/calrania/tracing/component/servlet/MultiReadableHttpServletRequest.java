/*
 * Wraps a servlet request so its body can be read any number of times. The first getInputStream
 * call copies the whole underlying stream into memory, and that call, each later one and getReader
 * all return a fresh stream over the copy. Parameter lookups all go through getParameterMap, which
 * merges the decoded fields of a kept url-encoded form body after the container's own and caches
 * the result.
 */
package cn.calrania.tracing.component.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.http.MediaType;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.util.WebUtils;

/**
 * Keeps the body once it is read, so that it can be read again. When the body of a form POST has
 * been read here, the container can no longer parse it, so its fields are parsed from the kept body.
 */
public class MultiReadableHttpServletRequest extends HttpServletRequestWrapper {

    /**
     * Null until the first getInputStream call; after that it holds the whole body.
     */
    private byte[] body;

    private Map<String, String[]> parameters;

    public MultiReadableHttpServletRequest(HttpServletRequest request) {
        super(request);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Drains the underlying stream once, because the original can't be read a second time;
        // later calls reuse the copy.
        if (body == null) {
            body = StreamUtils.copyToByteArray(super.getInputStream());
        }
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                // Always ready because every byte is already in memory; for the same reason,
                // reading through a listener is not supported.
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return in.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        if (parameters != null) {
            return parameters;
        }
        // 容器先解析了表单时 body 为空，仍由容器给出参数
        if (ObjectUtils.isEmpty(body) || getContentType() == null
                || !MediaType.APPLICATION_FORM_URLENCODED.isCompatibleWith(MediaType.parseMediaType(getContentType()))) {
            // This result isn't cached, so a call made before the body is read defers to the
            // container, and a call made after the body is kept parses it.
            return super.getParameterMap();
        }
        // 查询串的参数仍由容器给出，请求体中的参数排在其后
        Map<String, String[]> fields = new LinkedHashMap<>(super.getParameterMap());
        String charset = charset();
        try {
            // The tokenizer trims and drops empty pieces, so "a=1&&b=2" gives two pairs.
            for (String pair : StringUtils.tokenizeToStringArray(new String(body, charset), "&")) {
                int eq = pair.indexOf('=');
                // A piece without '=' becomes a field with an empty value, so "flag" gives
                // flag="".
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
                // A repeated name appends to its array, so query q=1 with body q=2 yields [1, 2].
                fields.merge(name, new String[]{value}, (a, b) -> ObjectUtils.addObjectToArray(a, b[0]));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        parameters = Collections.unmodifiableMap(fields);
        return parameters;
    }

    @Override
    public String getParameter(String name) {
        String[] values = getParameterValues(name);
        return ObjectUtils.isEmpty(values) ? null : values[0];
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
        return getParameterMap().get(name);
    }

    private String charset() {
        return Objects.toString(getCharacterEncoding(), WebUtils.DEFAULT_CHARACTER_ENCODING);
    }
}
