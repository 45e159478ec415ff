package kd.hr.hspm.formplugin.web.report.helper;

import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.sdk.hr.hspm.common.enums.ReportTypeEnum;

/**
 * 报表方案-定义页面展示工具类
 */
public class ReportDisplayHelper {

    /**
     * 不可移除的默认字段
     */
    public static final Set<String> DEFAULT_NODE_SET = ImmutableSet.of("name", "empnumber");

    /**
     * 不可取消勾选的默认字段所在实体
     */
    public static final Set<String> DEFAULT_PARENT_NODE_SET = ImmutableSet.of("main");

    private static final HRBaseServiceHelper LINK_INFO_HELPER = new HRBaseServiceHelper("hspm_reportlinkinfo");

    /**
     * The query page of the plan's report type: the model's type, else the type passed in.
     */
    public static String getQueryPage(IFormView view) {
        Object type = view.getModel().getValue("type");
        if (type == null) {
            type = view.getFormShowParameter().getCustomParam("type");
        }
        return ReportTypeEnum.getByType((String) type).getQueryPage();
    }

    public static void setLblTotal(IFormView view, int count) {
        Label label = view.getControl("lbltotal");
        label.setText(String.valueOf(count));
    }

    /**
     * A default field's show row cannot be deleted: its delete button is disabled.
     */
    public static void hideDel(IFormView view, String nodeId, int showRowIndex) {
        if (DEFAULT_NODE_SET.contains(nodeId)) {
            view.setEnable(false, showRowIndex, "showdelete");
        }
    }

    /**
     * Refills CHECKMAP with node id -> its detail row index and caches it under "check".
     */
    public static void buildCheckMap(IFormView view, Map<String, Integer> checkMap, HRPageCache cache) {
        checkMap.clear();
        DynamicObjectCollection rows = view.getModel().getEntryEntity("detailshowentity");
        for (int i = 0; i < rows.size(); i++) {
            checkMap.put(rows.get(i).getString("shownodeid"), i);
        }
        cache.put("check", checkMap);
    }

    /**
     * The link-info page of the plan lists the plan's detail fields: its rows are replaced by one
     * per detail row.
     */
    public static void addLinkInfoPage(IFormView view, DynamicObjectCollection detailRows) {
        Object planId = view.getModel().getDataEntity().getPkValue();
        QFilter planFilter = new QFilter("plan", "=", planId);
        LINK_INFO_HELPER.deleteByFilter(new QFilter[]{planFilter});
        DynamicObject[] links = new DynamicObject[detailRows.size()];
        for (int i = 0; i < detailRows.size(); i++) {
            links[i] = LINK_INFO_HELPER.generateEmptyDynamicObject();
            links[i].set("plan", planId);
            links[i].set("fieldalias", detailRows.get(i).getString("shownodeid"));
            links[i].set("fieldname", detailRows.get(i).getLocaleString("displayalias"));
            links[i].set("seq", i + 1);
        }
        LINK_INFO_HELPER.save(links);
    }
}
