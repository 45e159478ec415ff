package kd.hr.hspm.formplugin.web.reform.file.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runner lines of a plain mobile home (hspm_ermanfilemob, page1) of person P with its file: the
 * model holds the file and the person, the page cache the configuration and the group caches.
 */
final class MobileHome {
    static final String P = "1386848073895940001";
    static final String EDU1 = "1386848073895941001";
    static final String EDU2 = "1386848073895941002";

    private MobileHome() {
    }

    /** One group of the configuration: page number, group name, target key and its fields (JSON objects). */
    static String group(String page, String name, String target, String... fields) {
        return "{\"pagenumber\":\"" + page + "\",\"groupname\":\"" + name + "\",\"targetkey\":\"" + target
                + "\",\"groups\":[{\"gname\":\"" + name + "\",\"fields\":[" + String.join(",", fields) + "]}]}";
    }

    static String field(String number, String entity, String type, boolean audit) {
        return "{\"number\":\"" + number + "\",\"pnumber\":\"" + entity + "\",\"displayname\":\"" + number + "名\",\"type\":\"" + type
                + "\",\"isedit\":true,\"isaudit\":" + audit + "}";
    }

    /** The education group: six fields, the graduation date audited. */
    static String eduGroup() {
        return group("hspm_pereduexp_pref", "edu", "tab_edu", field("graduateschool", "hrpi_pereduexp", "basedata", false),
                field("schoolrecord", "hrpi_pereduexp", "text", false), field("major", "hrpi_pereduexp", "text", false),
                field("admissiondate", "hrpi_pereduexp", "date", false), field("gradutiondate", "hrpi_pereduexp", "date", true),
                field("ishighestdegree", "hrpi_pereduexp", "text", false));
    }

    /** Rows of the person, the file, two education records and the schools, then the home; extra cache entries as "key":"value" JSON. */
    static String[] lines(String groups, String cache, String... more) {
        List<String> lines = new ArrayList<>(Arrays.asList(
                "row hrpi_person {\"id\":" + P + ",\"name\":\"张三\",\"number\":\"E001\"}",
                "row hspm_ermanfile {\"id\":1386848073895940101,\"person\":{\"id\":" + P + "},\"name\":\"张三\",\"isprimary\":\"1\"}",
                "row hbss_graduateschool {\"id\":1386848073895945216,\"name\":\"备案院校\",\"iscurrentversion\":\"1\"}",
                "row hbss_graduateschool {\"id\":1386848073895945300,\"name\":\"华东大学\",\"iscurrentversion\":\"1\"}",
                "row hrpi_pereduexp {\"id\":" + EDU1 + ",\"boid\":" + EDU1 + ",\"person\":{\"id\":" + P + "},\"graduateschool\":{\"id\":1386848073895945300},"
                        + "\"admissiondate\":\"2010-09-01\",\"gradutiondate\":\"2014-07-01\",\"ishighestdegree\":\"1\"}",
                "row hrpi_pereduexp {\"id\":" + EDU2 + ",\"boid\":" + EDU2 + ",\"person\":{\"id\":" + P + "},\"graduateschool\":{\"id\":1386848073895945216},"
                        + "\"ishighestdegree\":\"0\",\"schoolrecord\":\"A-01\"}",
                "open hspm_ermanfilemob {\"customParams\":{\"person\":" + P + ",\"ermanfile\":1386848073895940101},\"cache\":{\"person\":\"" + P
                        + "\",\"personId\":\"" + P + "\",\"fileview\":\"7\"" + (cache.isEmpty() ? "" : "," + cache)
                        + ",\"cnfjson\":{\"mainentry\":[" + groups + "]}}}",
                "set ermanfile 1386848073895940101",
                "set person " + P));
        lines.addAll(Arrays.asList(more));
        return lines.toArray(new String[0]);
    }

    /** A change request of the person in a status, with rows (JSON objects). */
    static String bill(String status, String... rows) {
        return "row hspm_infoapproval {\"id\":1386848073895949001,\"person\":{\"id\":" + P + "},\"billstatus\":\"" + status + "\""
                + (rows.length == 0 ? "" : ",\"entryentity\":[" + String.join(",", rows) + "]") + "}";
    }
}
