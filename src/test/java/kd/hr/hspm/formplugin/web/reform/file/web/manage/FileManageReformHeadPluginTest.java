/*
 * Checks the head card of the management workbench, held in page2. It binds labels and leaders and
 * hides labels that have no value or are left out of the view. Avatar changes go through face
 * recognition when OCR is switched on, and a cleared avatar is replaced by a generated image file.
 * In the audited self-service variant, a new avatar is queued in the parent page cache rather than
 * saved.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;

class FileManageReformHeadPluginTest {
    /**
     * Focuses the head page and switches OCR on. It registers three images, each with a JSON
     * result: face.png with face_number 1, two.png with face_number 2, and bad.png with no
     * face_number key.
     */
    private static final String[] OCR = {"focus page2", "setting param.hpfs.isopenocr true", "file img/face.png PNG",
        "file img/face.png.json {\"face_number\":1}", "file img/two.png PNG", "file img/two.png.json {\"face_number\":2}",
        "file img/bad.png PNG", "file img/bad.png.json {\"faces\":1}"};

    @Test
    void headCardBindsLabelsLeadersAndOpensMoreLeaders() throws Exception {
        List<String> out = Workbench.open();
        // page1 caches page2 under headpageid as the id of its head page.
        assertEquals("page2", Host.get().view("page1").getPageCache().get("headpageid"));
        assertTrue(out.contains("value servicelength = 司龄3.5年") && out.contains("value postype = 全职任职"));
        assertTrue(out.contains("control supername text 李四") && out.contains("control depname text 李四"));
        assertTrue(out.contains("control lblfiletype text 主档案"));
        out = Script.more("focus page2", "click moredepleader");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("form shown hspm_moresuper") && l.contains("王五")));
    }

    @Test
    void labelsWithoutValueAndFieldsTheViewLeavesOutAreHidden() throws Exception {
        // With the labor status 1010, service length and labor-relation status have no value, so
        // both labels are hidden.
        List<String> out = Workbench.open("row hrpi_empentrel {\"id\":7101,\"employee\":{\"id\":3100000002},\"labrelstatusprd\":{\"id\":1010},\"iscurrentversion\":\"1\"}");
        assertTrue(out.contains("control servicelength visible=false") && out.contains("control laborrelstatus visible=false"));
        assertTrue(out.contains("control gender visible=false") && out.contains("control gendericon visible=false"));
        assertTrue(out.contains("value postype = 全职任职"));
    }

    @Test
    void avatarNeedsOneFaceAndAClearedOneIsMadeFromTheName() throws Exception {
        Workbench.open();
        Script.more(OCR);
        List<String> out = Script.more("set headsculpture img/bad.png");
        // bad.png's result has no face count, so recognition fails and nothing is written.
        assertTrue(out.contains("notification error: 人脸识别失败，无法修改头像。") && out.stream().noneMatch(l -> l.startsWith("store write")));
        // two.png is refused for having two faces, face.png is saved, and clearing the field
        // follows.
        out = Script.more("set headsculpture img/two.png", "set headsculpture img/face.png", "set headsculpture null");
        assertTrue(out.contains("notification error: 图片必须包含单个人像。"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("store write hrpi_pernontsprop") && l.contains("headsculpture=img/face.png")));
        // The cleared avatar is replaced with a file path ending in avatar.png.
        assertTrue(out.stream().anyMatch(l -> l.matches("store write hrpi_pernontsprop .*headsculpture=file:.*avatar.png}")));
    }

    @Test
    void auditVariantShowsThePendingAvatarAndQueuesAChange() throws Exception {
        // View 9102 is employeeself with headsculpture under audit. Bill 9201, in status G, has an
        // entry for group 0000 with a rejection reason.
        Workbench.open("row hspm_fileview {\"id\":9102,\"employeeself\":true,\"groupentity\":[{\"pagenumber\":\"hspm_pernontsprop_pref\","
            + "\"groupnumber\":\"hrpi_pernontsprop\",\"fieldentity\":[{\"fieldnumber\":\"headsculpture\",\"isaudit\":true}]}]}",
            "row hspm_infoapproval {\"id\":9201,\"person\":{\"id\":3100000001},\"billstatus\":\"G\",\"entryentity\":[{\"firstgroupnum\":\"0000\",\"reason\":\"照片不清晰\",\"status\":true}]}");
        // A pending avatar change is put in page1's cache under the group's key, 0000-entrycache.
        Script.more("focus page1", "cache 0000-entrycache [{\"dataid\":3100000001,\"fieldname\":\"headsculpture\",\"entityName\":\"hrpi_person\",\"newvalue\":\"img/pending.png\"}]");
        List<String> out = Script.more("open hspm_dynfileheadreform {\"parent\":\"page1\",\"customParams\":{\"erfileid\":3100000003}}");
        // The audited head shows the pending image and the not-passed marker.
        assertTrue(out.contains("value headsculpture = img/pending.png") && out.contains("control notpassvector visible=true"));
        out = Script.more(OCR);
        out = Script.more("focus page7", "set headsculpture img/face.png");
        assertTrue(out.contains("notification tip: 修改后的头像需先提交审核，审核通过后方可生效。"));
        // The queued entry now has the new image as newvalue, the pending image as oldvalue and
        // group 0000.
        String queued = Host.get().view("page1").getPageCache().get("0000-entrycache");
        assertTrue(queued.contains("\"newvalue\":\"img/face.png\"") && queued.contains("\"oldvalue\":\"img/pending.png\"")
            && queued.contains("\"groupnumber\":\"0000\""));
    }
}
