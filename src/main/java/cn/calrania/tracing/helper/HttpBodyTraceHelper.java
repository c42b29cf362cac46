package cn.calrania.tracing.helper;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;

/**
 * Rules shared by the server and the RestTemplate side for putting a body into a tag.
 */
public final class HttpBodyTraceHelper {

    private HttpBodyTraceHelper() {
    }

    // Content-Type 的子类型在列表中才打印；缺失或无法解析的 Content-Type 不打印
    public static boolean isContentTypePrintable(List<String> printableMediaSubTypes, String contentType) {
        try {
            return StringUtils.hasText(contentType) && printableMediaSubTypes.contains(MediaType.parseMediaType(contentType).getSubtype());
        } catch (InvalidMediaTypeException e) {
            return false;
        }
    }

    // 最多解码前 maxPrintBodyBytes 个字节，charset 为空时使用 UTF-8
    public static String getContentAsString(byte[] data, int maxPrintBodyBytes, String charset) throws UnsupportedEncodingException {
        return new String(data, 0, Math.min(data.length, maxPrintBodyBytes), charset == null ? "UTF-8" : charset);
    }
}
