package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the platform's SDK annotation module: marks a type as part of the public SDK.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPublic {
}
