package cn.calrania.tracing;

import cn.calrania.tracing.config.mvc.ExtraTagMvcInterceptor;
import cn.calrania.tracing.config.servlet.MultiReadableServletRequestConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.cloud.sleuth.instrument.web.ExtraHttpStatusConfiguration;
import org.springframework.cloud.sleuth.instrument.web.client.ExtraTraceWebClientAutoConfiguration;
import org.springframework.context.annotation.Import;

/**
 * 作为BraveHttpSleuth扩展开-关
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({ExtraTraceWebClientAutoConfiguration.class, ExtraHttpStatusConfiguration.class,
        MultiReadableServletRequestConfig.class, ExtraTagMvcInterceptor.class})
public @interface EnableExtraTracing {
}
