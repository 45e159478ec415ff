/*
 * Constants of the dynamically configured file pages.
 */
package kd.sdk.hr.hspm.common.constants;

public interface DynConfigConstants {
}
