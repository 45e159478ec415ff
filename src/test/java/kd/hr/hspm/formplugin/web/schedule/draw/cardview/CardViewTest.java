/*
 * Opens the employee file's card plug-ins under an open hspm_ermanfile page. It checks the card
 * controls they draw, their page cache, and what their labels and revise and cancel operations do.
 * open builds a line that names the plug-in class, puts it under page1, and passes employee
 * 3000000002, person 3000000001 and file 3000000003, plus an optional params JSON of the fields
 * each card shows. cards keeps only the "control card" lines, so the drawn cards and the closing
 * cardview metadata can be compared whole. laborRel seeds labour-relation versions and two
 * contracts, then continues with Script.more so each test's lines act on the open card.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Host;
import host.Script;

/** The employee file's card views, opened by the runner under a file page as the host opens them. */
class CardViewTest {
    /**
     * Ties seeded rows to employee 3000000002; the trailing comma is there because the text is
     * spliced mid-object.
     */
    private static final String EMP = "\"employee\":{\"id\":3000000002},";

    /** Opens the card plug-in over the entity for employee 3000000002 and person 3000000001. */
    private static String open(String plugin, String entity, String fields) {
        // params is a JSON string nested in customParams, so quotes in fields are escaped. A null
        // fields leaves params out entirely, while "" gives an empty fields list. The group name G
        // reappears in revise captions and params.
        String params = fields == null ? "" : ",\"params\":\"{\\\"groupname\\\":\\\"G\\\",\\\"groups\\\":[{\\\"fields\\\":["
                + fields.replace("\"", "\\\"") + "]}]}\"";
        return "open kd.hr.hspm.formplugin.web.schedule.draw.cardview." + plugin + " {\"parent\":\"page1\",\"entity\":\"" + entity
                + "\",\"customParams\":{\"employee\":3000000002,\"person\":3000000001,\"erfileid\":3000000003,\"name\":\"张三\"" + params + "}}";
    }

    private static List<String> cards(List<String> out) {
        return out.stream().filter(l -> l.startsWith("control card")).collect(Collectors.toList());
    }

    /**
     * Rows 1001 and 1002 are current and 1003 is not, so only two cards are expected. Both
     * contracts belong to person 3000000001 under org 201; 502 is the newer one, starting
     * 2022-01-01.
     */
    private static List<String> laborRel(String fields, String... more) throws Exception {
        Script.run("row hrpi_laborrelrecord {\"id\":1001," + EMP + "\"iscurrentversion\":\"1\",\"org\":{\"id\":200,\"name\":\"Org A\"},\"startdate\":\"2019-01-01\",\"enddate\":\"2020-12-31\",\"description\":\"a\"}",
                "row hrpi_laborrelrecord {\"id\":1002," + EMP + "\"iscurrentversion\":\"1\",\"org\":{\"id\":201,\"name\":\"Org B\"},\"startdate\":\"2021-01-01\",\"enddate\":\"2999-12-31\"}",
                "row hrpi_laborrelrecord {\"id\":1003," + EMP + "\"iscurrentversion\":\"0\",\"org\":{\"id\":202,\"name\":\"Old\"},\"startdate\":\"2022-01-01\"}",
                "row hlcm_contractfileemp {\"id\":501,\"person\":{\"id\":3000000001},\"ermanorg\":{\"id\":201},\"iscurrentversion\":\"1\",\"protocoltype\":\"1\",\"initstatus\":\"2\",\"startdate\":\"2021-01-01\"}",
                "row hlcm_contractfileemp {\"id\":502,\"person\":{\"id\":3000000001},\"ermanorg\":{\"id\":201},\"iscurrentversion\":\"1\",\"protocoltype\":\"2\",\"initstatus\":\"2\",\"startdate\":\"2022-01-01\"}",
                "open hspm_ermanfile");
        // The card's open line goes first so the caller's lines act on the card page it opens.
        List<String> lines = new ArrayList<>(List.of(open("LaborRelRecordCardPlugin", "hrpi_laborrelrecord", fields)));
        lines.addAll(List.of(more));
        return Script.more(lines.toArray(new String[0]));
    }

    /**
     * Only current versions are drawn, newest start first: 1002, then 1001. The missing
     * description of 1002 shows as "-", and count=2 matches. orgCache maps each card id to its org
     * id.
     */
    @Test
    void drawsTheCurrentVersionsNewestFirstAndCachesTheirOrgs() throws Exception {
        List<String> out = laborRel("{\"number\":\"org\",\"displayname\":\"组织\"},{\"number\":\"description\",\"displayname\":\"说明\"}");
        assertEquals(List.of("control card_1002 metadata card_1002[startdate_1002(2021-01-01) enddate_1002(2999-12-31) org_1002(Org B) description_1002(说明：-)"
                        + " shamedit_1002(编辑) shamview_contract_1002(查看)]",
                "control card_1001 metadata card_1001[startdate_1001(2019-01-01) enddate_1001(2020-12-31) org_1001(Org A) description_1001(说明：a)"
                        + " shamedit_1001(编辑) shamview_contract_1001(查看)]",
                "control cardview metadata cardview{timeline=true, headprefix=shamedit_, viewprefix=shamview_contract_,"
                        + " viewmapcontract=viewmapcontract, viewshowdialog=1, count=2}"), cards(out));
        assertEquals("{\"1002\":\"201\",\"1001\":\"200\"}", Host.get().top().getPageCache().get("orgCache"));
    }

    @Test
    void contractLabelOpensThePersonsNewestContractOfTheOrgReadOnly() throws Exception {
        // Card 1002's label opens contract 502, the newer of org 201's two, in view. Card 1001's
        // org 200 has no contract, so the last line is the error.
        List<String> out = laborRel(null, "click shamview_contract_1002", "close", "click shamview_contract_1001");
        assertTrue(out.contains("form shown hlcm_contractfileemp page=page3 style=MainNewTabPage status=VIEW pk=502 params={}"));
        assertEquals("notification error: 该人员未查询到合同信息。", out.get(out.size() - 1));
        // With 502 removed and an hlcm_contract row 501 added, the same label opens hlcm_contract
        // with pk 501, the id of the remaining contractfileemp row.
        Host.get().store().delete("hlcm_contractfileemp", 502L);
        assertTrue(Script.more("row hlcm_contract {\"id\":501}", "click shamview_contract_1002").contains(
                "form shown hlcm_contract page=page4 style=MainNewTabPage status=VIEW pk=501 params={}"));
    }

    /**
     * org is not among the shown fields, yet the lookup still uses org 201 and opens contract 502.
     */
    @Test
    void contractLookupKeepsTheOrgOfACardThatDoesNotShowIt() throws Exception {
        List<String> out = laborRel("{\"number\":\"description\",\"displayname\":\"说明\"}", "click shamview_contract_1002");
        assertFalse(cards(out).get(0).contains("org_1002"));
        assertTrue(out.contains("form shown hlcm_contractfileemp page=page3 style=MainNewTabPage status=VIEW pk=502 params={}"));
    }

    @Test
    void withoutAnEmployeeNoCardIsDrawn() throws Exception {
        Script.run("open hspm_ermanfile");
        // The replace sets the employee id in customParams to 0; no card lines are produced.
        assertEquals(List.of(), cards(Script.more(open("LaborRelRecordCardPlugin", "hrpi_laborrelrecord", null).replace("3000000002", "0"))));
    }

    /**
     * Record 2001 stores servicelength 9.99, yet its label shows 3.50: about 3 years from
     * 2015-03-01 to 2018-02-28 plus adjustment 0.5. Record 2002 gives 2.00 for 2020-01-01 to
     * 2021-12-31, and its later start puts it first. prdcache holds 31, the period of record 2001.
     */
    @Test
    void serviceLengthLabelIsComputedFromTheRecordsDates() throws Exception {
        Script.run("row hrpi_empentrel {\"id\":2001,\"boid\":2001," + EMP + "\"iscurrentversion\":\"1\",\"initstatus\":\"2\",\"startdate\":\"2015-03-01\",\"enddate\":\"2018-02-28\",\"servicelength\":\"9.99\",\"adjustlength\":\"0.5\",\"labrelstatusprd\":{\"id\":31}}",
                "row hrpi_empentrel {\"id\":2002,\"boid\":2002," + EMP + "\"iscurrentversion\":\"1\",\"initstatus\":\"1\",\"startdate\":\"2020-01-01\",\"enddate\":\"2021-12-31\"}",
                "open hspm_ermanfile");
        List<String> out = Script.more(open("EmpEntCardPlugin", "hrpi_empentrel", "{\"number\":\"servicelength\",\"displayname\":\"司龄\"}"));
        assertTrue(out.contains("control totaltext text 1"));
        assertEquals("31", Host.get().top().getPageCache().get("prdcache"));
        assertEquals(List.of("control card_2002 metadata card_2002[startdate_2002(2020-01-01) enddate_2002(2021-12-31) servicelength_2002(司龄：2.00) shamedit_2002(编辑)]",
                "control card_2001 metadata card_2001[startdate_2001(2015-03-01) enddate_2001(2018-02-28) servicelength_2001(司龄：3.50) shamedit_2001(编辑)]"),
                cards(out).subList(0, 2));
    }

    /**
     * Job labels are prefixed with their display name, and an empty grade shows "-". With a job
     * record, adjust is visible and add is hidden. Employee 3000000009 has no record, so the
     * buttons are reversed.
     */
    @Test
    void jobCardsPrefixTheirHeadsAndOfferAdjustOrAdd() throws Exception {
        Script.run("row hrpi_empjobrel {\"id\":3001," + EMP + "\"iscurrentversion\":\"1\",\"job\":{\"id\":41,\"name\":\"Engineer\"},\"startdate\":\"2018-01-01\",\"enddate\":\"2999-12-31\"}",
                "open hspm_ermanfile");
        List<String> out = Script.more(open("EmpJobRelCardPlugin", "hrpi_empjobrel", "{\"number\":\"job\",\"displayname\":\"职位\"},{\"number\":\"jobgrade\",\"displayname\":\"职等\"}"));
        assertEquals("control card_3001 metadata card_3001[startdate_3001(2018-01-01) enddate_3001(2999-12-31) job_3001(职位：Engineer) jobgrade_3001(职等：-) shamedit_3001(编辑)]", cards(out).get(0));
        assertTrue(out.containsAll(List.of("control button_add visible=false", "control button_adjust visible=true")));
        out = Script.more(open("EmpJobRelCardPlugin", "hrpi_empjobrel", null).replace("3000000002", "3000000009"));
        assertTrue(out.containsAll(List.of("control button_add visible=true", "control button_adjust visible=false")));
    }

    @Test
    void aFieldInTwoPlacesIsDrawnOnce() throws Exception {
        Script.run("row hrpi_empnonentrel {\"id\":4001," + EMP + "\"iscurrentversion\":\"1\",\"startdate\":\"2016-01-01\",\"empnumber\":\"N01\"}",
                "open hspm_ermanfile");
        String card = cards(Script.more(open("EmpNonEntRelCardPlugin", "hrpi_empnonentrel", null))).get(0);
        // indexOf equal to lastIndexOf proves startdate_4001 occurs once in the card.
        assertEquals(card.indexOf("startdate_4001"), card.lastIndexOf("startdate_4001"));
    }

    /**
     * The newer createtime puts 6002 first. Only 6002, with businessstatus 1, gets the 生效中 tag and
     * its style. Location labels use " : " as the separator. The cardview has no timeline and
     * 340px cards.
     */
    @Test
    void locationCardsTagOnlyTheRecordInEffect() throws Exception {
        Script.run("row hrpi_baselocation {\"id\":6001," + EMP + "\"iscurrentversion\":\"1\",\"location\":{\"id\":71,\"name\":\"Shanghai\"},\"businessstatus\":\"2\",\"createtime\":\"2017-01-01 09:00:00\"}",
                "row hrpi_baselocation {\"id\":6002," + EMP + "\"iscurrentversion\":\"1\",\"location\":{\"id\":72,\"name\":\"Beijing\"},\"businessstatus\":\"1\",\"createtime\":\"2020-01-01 09:00:00\"}",
                "open hspm_ermanfile");
        List<String> out = Script.more(open("BaseLocationCardPlugin", "hrpi_baselocation", "{\"number\":\"location\",\"displayname\":\"工作地点\"}"));
        assertEquals(List.of("control card_6002 metadata card_6002[location_6002(工作地点 : Beijing)"
                        + " businessstatus_6002(生效中){forecolor=#5582F3, backcolor=rgba(242,255,245,0.1), width=100px}]",
                "control card_6001 metadata card_6001[location_6001(工作地点 : Shanghai)]"), cards(out).subList(0, 2));
        assertTrue(cards(out).get(2).startsWith("control cardview metadata cardview{timeline=false, card=1, cardwidth=340px"));
    }

    /**
     * Address rows are keyed by person rather than employee. addresstype has no display name, so
     * its label is the bare value; each card gets both edit and delete labels.
     */
    @Test
    void addressCardsCarryEditAndDeleteLabels() throws Exception {
        Script.run("row hrpi_peraddress {\"id\":5001,\"person\":{\"id\":3000000001},\"iscurrentversion\":\"1\",\"addresstype\":{\"id\":1,\"name\":\"家庭地址\"},\"addressinfo\":\"Street 1\"}",
                "open hspm_ermanfile");
        assertEquals("control card_5001 metadata card_5001[addresstype_5001(家庭地址) addressinfo_5001(详细地址：Street 1) shamedit_5001(编辑) shamdel_5001(删除)]",
                cards(Script.more(open("PerAddressCardPlugin", "hrpi_peraddress", "{\"number\":\"addresstype\"},{\"number\":\"addressinfo\",\"displayname\":\"详细地址\"}"))).get(0));
    }

    /**
     * After do_revise opens the revise page and both forms are closed, confirming cancel returns
     * to VIEW and releases the mutex. It then redraws two cards plus the cardview line and ends
     * with refresh. The sublist starts after the echoed "> confirm cancel Yes".
     */
    @Test
    void cancelConfirmReturnsToViewReleasesTheLockAndRedraws() throws Exception {
        List<String> out = laborRel(null, "op do_revise", "confirm do_revise Yes", "close", "close", "op cancel", "confirm cancel Yes");
        List<String> after = out.subList(out.indexOf("> confirm cancel Yes") + 1, out.size());
        assertEquals(List.of("status VIEW", "mutex released by user 1"), after.subList(0, 2));
        assertEquals(3, cards(after).size());
        assertEquals("operation refresh done", after.get(after.size() - 1));
    }

    @Test
    void employmentCardsCancelThroughTheBase() throws Exception {
        // No rows are seeded, so only the status, the release and the refresh are checked; index 0
        // is the echoed confirm line.
        Script.run("open hspm_ermanfile", open("EmpEntCardPlugin", "hrpi_empentrel", null), "op do_revise", "confirm do_revise Yes", "close", "close", "op cancel");
        List<String> out = Script.more("confirm cancel Yes");
        assertEquals(List.of("status VIEW", "mutex released by user 1"), out.subList(1, 3));
        assertEquals("operation refresh done", out.get(out.size() - 1));
    }

    @Test
    void reviseConfirmLocksThePersonAndOpensTheRevisePage() throws Exception {
        // Confirming do_revise opens hspm_personrevise as a modal ADDNEW page. Its params carry
        // formSource nodata_from_ermafile and reviserecordid 100000, and its caption joins the
        // name and group G.
        List<String> out = laborRel("", "op do_revise", "confirm do_revise Yes");
        assertTrue(out.contains("form shown hspm_personrevise page=page3 style=Modal status=ADDNEW params={\"name\":\"张三\","
                + "\"entityname\":\"hrpi_laborrelrecord\",\"personid\":3000000001,\"reviseentityname\":\"hspm_revlaborrelrecord\","
                + "\"reviserecordid\":100000,\"groupname\":\"G\",\"employeeid\":3000000002,\"formSource\":\"nodata_from_ermafile\",\"ermanfileid\":3000000003}"));
        assertTrue(out.contains("caption 张三的G修订"));
        // Closing both forms leaves user 1's lock held, so user 2's do_revise is refused with the
        // labour-relation message.
        out = Script.more("close", "close", "user 2", "op do_revise", "confirm do_revise Yes");
        assertEquals("notification error: 已有用户正在新增用工关系记录，请稍后重试。", out.get(out.size() - 1));
    }

    @Test
    void eachCardNamesItsOwnGroupWhenTheReviseLockIsTaken() throws Exception {
        // User 2 takes the location lock first, so user 1's confirm is refused with the message
        // that names 常驻工作地.
        Script.run("user 2", "open hspm_ermanfile", open("BaseLocationCardPlugin", "hrpi_baselocation", "{\"number\":\"location\"}"),
                "op do_revise", "confirm do_revise Yes", "close", "close", "user 1", "op do_revise");
        List<String> out = Script.more("confirm do_revise Yes");
        assertEquals("notification error: 已有用户正在新增常驻工作地，请稍后重试。", out.get(out.size() - 1));
    }

    @Test
    void employmentCardsReviseThroughTheBase() throws Exception {
        // Index 2 holds the form line, which carries the employment entity and its revise entity.
        Script.run("open hspm_ermanfile", open("EmpEntCardPlugin", "hrpi_empentrel", null), "op do_revise");
        List<String> out = Script.more("confirm do_revise Yes");
        assertTrue(out.get(2).startsWith("form shown hspm_personrevise page=page3 style=Modal status=ADDNEW params={\"name\":\"张三\",\"entityname\":\"hrpi_empentrel\","
                + "\"personid\":3000000001,\"reviseentityname\":\"hspm_revempentrel\""));
    }
}
