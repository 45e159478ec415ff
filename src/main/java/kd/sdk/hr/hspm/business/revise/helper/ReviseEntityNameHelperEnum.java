/*
 * Each revise form with the base entity whose history it revises and the log entity of its
 * revisions.
 */
package kd.sdk.hr.hspm.business.revise.helper;

/**
 * Maps each revise form to the hrpi_ base entity whose history it revises and to its revision log
 * entity. The three lookups scan the constants in declaration order and return the first match, or
 * null when none matches.
 */
public enum ReviseEntityNameHelperEnum {
    /**
     * Every form, base and log name is distinct across the constants, so each lookup finds at most
     * one row; a duplicate would make the first declared one win.
     */
    EMPJOBREL("hspm_revempjobrel", "hrpi_empjobrel", "hspm_revempjobrellog"),
    TRIALPERIOD("hspm_revtrialperiod", "hrpi_trialperiod", "hspm_revtrialperiodlog"),
    EMPENTREL("hspm_revempentrel", "hrpi_empentrel", "hspm_revempentrellog"),
    EMPNONENTREL("hspm_revempnonentrel", "hrpi_empnonentrel", "hspm_revempnonentrellog"),
    BASELOCATION("hspm_revbaselocation", "hrpi_baselocation", "hspm_revbaselocationlog"),
    CONTRWORKLOC("hspm_revcontrworkloc", "hrpi_contrworkloc", "hspm_revcontrworkloclog"),
    LABORRELRECORD("hspm_revlaborrelrecord", "hrpi_laborrelrecord", "hspm_revlaborrelrecordlog"),
    EMPPOSORGREL("hspm_revempposorgrel", "hrpi_empposorgrel", "hspm_revempposorgrellog");

    private final String reviseEntityName;
    private final String baseEntityName;
    private final String logEntityName;

    ReviseEntityNameHelperEnum(String reviseEntityName, String baseEntityName, String logEntityName) {
        this.reviseEntityName = reviseEntityName;
        this.baseEntityName = baseEntityName;
        this.logEntityName = logEntityName;
    }

    public static String getLogEntityNameByReviseEntityName(String reviseEntityName) {
        for (ReviseEntityNameHelperEnum item : values()) {
            // Calling equals on the constant's name rather than on the argument means a null
            // reviseEntityName matches nothing and gives null, not an exception.
            if (item.reviseEntityName.equals(reviseEntityName)) {
                return item.logEntityName;
            }
        }
        return null;
    }

    public static String getBaseEntityNameByReviseEntityName(String reviseEntityName) {
        for (ReviseEntityNameHelperEnum item : values()) {
            if (item.reviseEntityName.equals(reviseEntityName)) {
                return item.baseEntityName;
            }
        }
        return null;
    }

    /** The revise form of the base entity: its fields carry the display names. */
    public static String getEntityNameByBaseEntityName(String baseEntityName) {
        for (ReviseEntityNameHelperEnum item : values()) {
            // The reverse of getBaseEntityNameByReviseEntityName: for example, hrpi_trialperiod
            // gives hspm_revtrialperiod.
            if (item.baseEntityName.equals(baseEntityName)) {
                return item.reviseEntityName;
            }
        }
        return null;
    }
}
