/*
 * Runs the education page of a person's file, with its certificate sub-list and upload dialog, on
 * the DATA rows. These rows switch OCR on, add three enabled certificate types and one disabled
 * type, an education record 1101 that holds a type 1010 certificate, and an uploadable image 1301.
 * record() plays DATA, opens the file list, picks the file, opens the education reform page under
 * page1, selects 1101 for modify and clicks the add-certificate link on page3. Most tests continue
 * from the dialog that opens there. Certificate types in use are tracked in the page cache under
 * the key advconap_, which the delete test reads back.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Education records with their certificate list, the upload dialog with OCR, and the mobile rows per type. */
class FileReformEduCertOcrTest {
    /**
     * Type 1040 is the disabled one; the only stored certificate, 1201, has type 1010, which
     * leaves 1020 and 1030 as the open types.
     */
    private static final String[] DATA = {"setting param.hpfs.isopenocr true",
        "row hbss_educerttype {\"id\":1010,\"name\":{\"zh_CN\":\"毕业证\"},\"enable\":\"1\",\"status\":\"C\"}",
        "row hbss_educerttype {\"id\":1020,\"name\":{\"zh_CN\":\"学位证\"},\"enable\":\"1\",\"status\":\"C\"}",
        "row hbss_educerttype {\"id\":1030,\"name\":{\"zh_CN\":\"学历认证报告\"},\"enable\":\"1\",\"status\":\"C\"}",
        "row hbss_educerttype {\"id\":1040,\"name\":{\"zh_CN\":\"停用\"},\"enable\":\"0\",\"status\":\"C\"}",
        "row hspm_ermanfile {\"id\":1900000000501,\"person\":{\"id\":1900000001001}}",
        "row hrpi_pereduexp {\"id\":1101,\"person\":{\"id\":1900000001001},\"school\":\"北京大学\"}",
        "row hrpi_pereduexpcert {\"id\":1201,\"pereduexp\":{\"id\":1101},\"certtype\":{\"id\":1010},\"iscurrentversion\":true,\"datastatus\":\"1\"}",
        "file edu/degree.jpg degree",
        "row bd_attachment {\"id\":1301,\"uid\":\"u1301\",\"name\":{\"zh_CN\":\"学位证.jpg\"},\"description\":{\"zh_CN\":\"\"},\"url\":\"/download.do?path=edu%2Fdegree.jpg\",\"size\":6}"};

    /**
     * Leaves the add-certificate dialog open and returns what the whole sequence printed.
     */
    private static List<String> record() throws Exception {
        Script.run(DATA);
        return Script.more("open ham_ermanfilereformlistdv", "set ermanfile 1900000000501", "open hspm_pereduexpinfo_reform {\"parent\":\"page1\"}",
            "select 1101", "op modify", "focus page3", "click reformhrefaddcert");
    }

    @Test
    void uploadsRunOcrUpToTheLicenceRefusalAndAreBoundToTheCertificateOnSave() throws Exception {
        List<String> out = record();
        // The dialog rows are the enabled types that have no certificate: 1020 and 1030, since
        // 1010 is in use and 1040 is disabled.
        assertTrue(out.contains("value atttype[0] = {id=1020}") && out.contains("value atttype[1] = {id=1030}"));
        out = Script.more("set attachmentfield [1301] 0", "click btnok", "close");
        // OCR runs on the upload and stops at the licence refusal without printing a loading line;
        // attachment 1301 is no longer in the store afterwards.
        assertTrue(out.contains("ocr licence OPM-CertificateOfDegree refused"));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("loading")));
        assertNull(Host.get().store().get("bd_attachment", 1301L));
        // Saving a certificate 1203 of type 1020 writes the uploaded attachment bound to that
        // certificate row under the attachmentpanelap_std panel.
        out = Script.more("row hrpi_pereduexpcert {\"id\":1203,\"pereduexp\":{\"id\":1101},\"certtype\":{\"id\":1020}}", "op saveandaddcert");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("store write bd_attachment {entitynum=hrpi_pereduexpcert, interid=1203, attachkey=attachmentpanelap_std, name=学位证.jpg")));
    }

    @Test
    void aNewRecordIsThePersonsCurrentVersionAndItsEditKeepsTheOldValues() throws Exception {
        Script.run(DATA);
        // The record is saved twice: the first save stores it, and the second, after a school
        // change, keeps the new values as current and the first as history.
        Script.more("open ham_ermanfilereformlistdv", "set ermanfile 1900000000501", "open hspm_pereduexpinfo_reform {\"parent\":\"page1\"}",
            "op new", "focus page3", "set school 清华大学", "op saveandaddcert", "set school 清华大学医学院", "op saveandaddcert");
        DynamicObject current = Host.get().store().find("hrpi_pereduexp", new QFilter[]{new QFilter("school", "=", "清华大学医学院")}).get(0);
        DynamicObject history = Host.get().store().find("hrpi_pereduexp", new QFilter[]{new QFilter("school", "=", "清华大学")}).get(0);
        // The current row belongs to the file's person, is its own boid and has version and data
        // status 1; the history row points to it by boid and has version 0.
        assertEquals(List.of(1900000001001L, current.getPkValue(), "1", "1"), List.of(current.getLong("person.id"), current.get("boid"), current.get("iscurrentversion"), current.get("datastatus")));
        assertEquals(List.of(current.getPkValue(), "0"), List.of(history.get("boid"), history.get("iscurrentversion")));
    }

    @Test
    void theDialogOffersOnlyEnabledTypesWithoutAnAttachment() throws Exception {
        List<String> out = record();
        // The dialog receives the types that already hold a certificate as a JSON array of id
        // strings, here only 1010, and builds one row for each remaining type.
        assertTrue(out.contains("form shown hspm_reformeduattach page=page5 style=Modal status=ADDNEW params={\"hasReformAttachEducerttype\":\"[\\\"1010\\\"]\"}"));
        assertEquals(2, out.stream().filter(l -> l.startsWith("entry entryentity new row")).count());
    }

    @Test
    void certificateListLeavesTypesInUseOutOfThePickerAndUnmarksDeletedTypes() throws Exception {
        record();
        // In the certificate list on page4 the picker leaves out 1010, held by certificate 1201,
        // but lists the disabled 1040; saving a 1030 certificate shows its marker panel.
        List<String> out = Script.more("close", "focus page4", "op new", "click certtype", "f7 certtype 1030", "item tbmain1 save", "op save");
        assertTrue(out.contains("control certtype f7 list [1020, 1030, 1040]"));
        assertTrue(out.contains("control advconap_1030 visible=true"));
        Script.more("focus page4", "select 1201", "op delete");
        // Deleting 1201 sets its type's entry in the cached map to 0.
        assertEquals("0", com.alibaba.fastjson.JSON.parseObject(Host.get().view("page3").getPageCache().get("advconap_")).get("advconap_1010"));
        // The deletehspm operation removes 1202 from the store and unmarks type 1020 the same way.
        out = Script.more("row hrpi_pereduexpcert {\"id\":1202,\"pereduexp\":{\"id\":1101},\"certtype\":{\"id\":1020}}", "select 1202", "op deletehspm");
        assertTrue(out.contains("store delete hrpi_pereduexpcert id=1202"));
        assertEquals("0", com.alibaba.fastjson.JSON.parseObject(Host.get().view("page3").getPageCache().get("advconap_")).get("advconap_1020"));
    }

    @Test
    void mobileRowsAreTheTypesNotStoredAndAnUploadMarksItsType() throws Exception {
        Script.run(DATA);
        // The mobile education page for record 1101 lists one row, named after the type, for each
        // enabled type that has no stored certificate.
        List<String> out = Script.more("open hspm_ermanfilemob", "set ermanfile 1900000000501",
            "open hspm_pereduexp_fmob {\"list\":false,\"parent\":\"page1\",\"pkId\":1101,\"customParams\":{\"params\":\"{\\\"groupname\\\":\\\"教育经历\\\",\\\"groups\\\":[]}\"}}", "show");
        assertTrue(out.get(out.size() - 1).endsWith("entryentity=[{attachmentname=学位证, certtype=1020}, {attachmentname=学历认证报告, certtype=1030}]}"));
        out = Script.more("set attachmentfield [1301] 0");
        // An upload on the mobile page marks type 1020 visible and runs OCR just as the desktop
        // dialog does.
        assertTrue(out.contains("control advconap_1020 visible=true") && out.contains("ocr licence OPM-CertificateOfDegree refused"));
    }
}
