/*
 * Stand-in for the host platform's SdkDeprecated annotation: marks an SDK class as deprecated.
 */
package kd.sdk.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface SdkDeprecated {
}
