/*
 * Drives the education page of the employee's own file through the script host and checks what it
 * writes and shows. The first test caches two certificate types, with a number and an attachment
 * for only one of them. It then runs "saveandaddcert" and follows the ids from the education
 * record to the certificates and on to the attachment. The second test embeds the certificate form
 * and checks that it opens read-only.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.employee;

import static kd.hr.hspm.formplugin.web.reform.file.web.employee.EmployeeScripts.line;
import static kd.hr.hspm.formplugin.web.reform.file.web.employee.EmployeeScripts.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MyFileReformPereduEditPluginTest {
    @Test
    void saveAndAddCertSavesTheRecordThenACertificatePerCachedTypeWithItsFiles() throws Exception {
        List<String> out = run("peredu", "cache finish_cert_type [\"501\",\"502\"]",
                "cache certtype_key501 {\"certnumber\":\"C-1\",\"foo\":\"x\"}",
                "cache attach_key501 [{\"name\":\"diploma.pdf\",\"url\":\"/f/diploma.pdf\",\"uid\":\"u1\"}]", "op saveandaddcert");
        String edu = line(out, "store write hrpi_pereduexp {");
        // The generated id is read from the written education line so the later checks can match
        // it. The check that follows needs the record's boid to equal that id.
        String id = edu.replaceAll(".*, id=(\\d+),.*", "$1");
        assertTrue(edu.contains("datastatus=-3, education=Bachelor, boid=" + id + ", iscurrentversion=1, modifytime="));
        // distinct() drops repeated identical write lines, so the count of 2 is one per cached
        // type, 501 and 502.
        List<String> certs = out.stream().filter(l -> l.startsWith("store write hrpi_pereduexpcert")).distinct().collect(Collectors.toList());
        assertEquals(2, certs.size());
        assertTrue(certs.get(0).startsWith("store write hrpi_pereduexpcert {person=10, pereduexp=" + id + ", initstatus=2, certtype=501, certnumber=C-1, id="));
        // Type 502 has no certtype_key502 payload in the cache, so its line goes from certtype
        // straight to id.
        assertTrue(certs.get(1).contains("certtype=502, id="));
        // The attachment is tied to the first certificate, type 501, and not to the education
        // record. So interid is checked against this certificate id.
        String certId = certs.get(0).replaceAll(".*, id=(\\d+),.*", "$1");
        assertTrue(line(out, "store write bd_attachment").startsWith("store write bd_attachment {entitynum=hspm_pereduexp_pref, interid=" + certId
                + ", attachkey=attachmentpanelap_std, name=diploma.pdf"));
        assertTrue(out.contains("status EDIT") && out.contains("client callback hspm_pereduexp_pref on hspm_myermanfilereform"));
    }

    @Test
    void withClickLinkAnEmbeddedFormOpensInViewDrawnFromTheFileViewsEducationEntry() throws Exception {
        List<String> out = run("peredu", "embed embedcert hspm_pereduexpcert_pref");
        assertTrue(line(out, "form shown hspm_pereduexpcert_pref").endsWith("params={\"parent_status\":\"VIEW\"}"));
        // Only the last seven output lines are searched, so these states must come from the end of
        // the embed.
        assertTrue(out.subList(out.size() - 7, out.size()).containsAll(List.of("control school visible=true", "control certnumber enable=false")));
    }
}
