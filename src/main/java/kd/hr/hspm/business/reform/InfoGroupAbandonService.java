/*
 * The server side of the info-group operation abandonhspm (registered in forms.properties): the
 * person's change to a record that the approver returned (bill status G) is withdrawn. The
 * record's change rows (an education record's with its certificates') leave the bill, a record
 * that the change only added is deleted, and a bill left without rows is withdrawn and deleted.
 * The forms and lists mend their own page caches (the pending changes) afterwards.
 */
package kd.hr.hspm.business.reform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;

public class InfoGroupAbandonService {
    public void abandon(DynamicObject data, OperateOption option) {
        DynamicObject person = data.getDynamicObject("person");
        DynamicObject bill = person == null ? null : ApprovalHelper.getInProcessWorkFlowBill(person.getLong("id"));
        if (bill == null || !"G".equals(bill.getString("billstatus"))) {
            return;
        }
        String entity = CommonUtil.getOriginNameByPageName(data.getDataEntityType().getName());
        Set<String> records = new HashSet<>();
        records.add(entity + data.getPkValue());
        if ("hrpi_pereduexp".equals(entity)) {
            BusinessUtils.getEduCertIdByEduId(data.getLong("id")).forEach(id -> records.add("hrpi_pereduexpcert" + id));
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : new ArrayList<>(rows)) {
            if (records.contains(row.getString("entityname") + row.getString("dataid"))) {
                rows.remove(row);
                if (row.getBoolean("isnew")) {
                    new HRBaseServiceHelper(row.getString("entityname")).deleteByFilter(new QFilter[]{new QFilter("id", "=", row.getLong("dataid"))});
                }
            }
        }
        if (rows.isEmpty()) {
            WorkflowServiceHelper.withdraw(bill);
            new OperationServiceImpl().localInvokeOperation("delete", new DynamicObject[]{bill}, OperateOption.create());
        } else {
            new HRBaseServiceHelper("hspm_infoapproval").updateOne(bill);
        }
    }
}
