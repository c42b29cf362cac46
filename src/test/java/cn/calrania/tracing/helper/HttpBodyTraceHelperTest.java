/*
 * Checks the two body rules with plain calls and no Spring context.
 */
package cn.calrania.tracing.helper;

import static cn.calrania.tracing.helper.HttpBodyTraceHelper.getContentAsString;
import static cn.calrania.tracing.helper.HttpBodyTraceHelper.isContentTypePrintable;
import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class HttpBodyTraceHelperTest {

    @Test
    void contentTypeIsPrintableOnlyWhenItsSubtypeIsListed() {
        List<String> json = Collections.singletonList("json");
        assertThat(isContentTypePrintable(json, "application/json;charset=UTF-8")).isTrue();
        assertThat(isContentTypePrintable(json, "application/xml")).isFalse();
        assertThat(isContentTypePrintable(json, null)).isFalse();
        // A bare "json" can't be parsed as a media type, so the caught exception yields false, and
        // a null type also gives false.
        assertThat(isContentTypePrintable(json, "json")).isFalse();
    }

    @Test
    void contentIsCutToTheLimitAndDecodedInTheCharset() throws Exception {
        // ISO-8859-1 stores é in one byte, so a 2-byte limit gives "hé"; in UTF-8 é takes two
        // bytes, and with a null charset all 6 bytes decode as UTF-8.
        assertThat(getContentAsString("héllo".getBytes(StandardCharsets.ISO_8859_1), 2, "ISO-8859-1")).isEqualTo("hé");
        assertThat(getContentAsString("héllo".getBytes(StandardCharsets.UTF_8), 100, null)).isEqualTo("héllo");
    }
}
