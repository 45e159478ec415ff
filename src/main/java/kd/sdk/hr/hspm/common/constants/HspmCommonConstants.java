/*
 * Constants of the personnel file: the ids of the preset credential types (hbss_credentialstype).
 */
package kd.sdk.hr.hspm.common.constants;

public interface HspmCommonConstants {
    /** China resident identity card. */
    Long NUMBER_1010_ID = 1010L;
    /** Passport. */
    Long NUMBER_1020_ID = 1020L;
    /** Officer's identity card. */
    Long NUMBER_1080_ID = 1080L;
    /** Driving licence. */
    Long NUMBER_1110_ID = 1110L;
    /** Work permits. */
    Long NUMBER_1120_ID = 1120L;
    Long NUMBER_1130_ID = 1130L;
    Long NUMBER_1140_ID = 1140L;
    /** Other credentials, kept as attachments. */
    Long NUMBER_1150_ID = 1150L;

    /** Variation type of a transfer (hbss_variationtype 101240). */
    Long VARIATION_TYPE_101240 = 101240L;
}
