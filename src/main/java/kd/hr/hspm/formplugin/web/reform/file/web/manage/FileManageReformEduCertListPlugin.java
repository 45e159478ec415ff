/*
 * Keeps the parent page's cached certificate-type flags in step with certificate rows that are
 * added or deleted under an education record. Before a delete, each selected row's id and
 * certificate type are saved in this page's cache under "delcertid". After a successful delete,
 * those ids are queried again, and each row that is no longer found writes "0" for its type into
 * the parent view's "advconap_" map. Before "new", the type ids from ManFileFormMobHelper are
 * cached so the edit form can leave them out, and when that form closes, the "addcertid" it left
 * is passed on. Hyperlinks on the type column open the row read-only in a modal.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hspm.business.domian.repository.infoclassify.PereduexpinfoRepository;
import kd.sdk.hr.hspm.common.reform.ManFileFormMobHelper;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

/**
 * 学历分录档案引入证书列表插件
 */
public class FileManageReformEduCertListPlugin extends HRDataBaseList {

    /**
     * Repository used before and after a delete to load certificate rows by primary key; running
     * the same query twice lets the later step tell which rows actually disappeared.
     */
    private final PereduexpinfoRepository pereduexpinfoRepository = PereduexpinfoRepository.getInstance();

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The default hyperlink handling is always cancelled; only the certtype_name column
        // outside the hspm_myermanfilereform home page opens the modal below, and any other click
        // does nothing.
        args.setCancel(true);
        String homePageId = PageCacheUtils.getHomePage(getView()).getEntityId();
        if ("certtype_name".equals(args.getFieldName()) && !HRStringUtils.equals(homePageId, "hspm_myermanfilereform")) {
            BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            Object pkId = hyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
            BillList billList = (BillList) hyperLinkClickEvent.getSource();
            String formId = billList.getBillFormId();
            BillShowParameter parameter = new BillShowParameter();
            parameter.setPkId(pkId);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setBillStatus(BillOperationStatus.VIEW);
            parameter.setFormId(formId);
            // Appending the primary key to this list's page id gives each row's modal its own page
            // id, e.g. page id P and key 1001 give P1001, so different rows never share one.
            parameter.setPageId(this.getView().getPageId() + pkId);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        // parent_status is present only when the embedding form passes it; in view status the
        // toolbar and the per-row operation column are hidden, otherwise the list is left as is.
        if (null != formView.getFormShowParameter().getCustomParam("parent_status")) {
            String parentStatus = (String) formView.getFormShowParameter().getCustomParam("parent_status");
            if (HRStringUtils.equals(parentStatus, OperationStatus.VIEW.toString())) {
                formView.setVisible(Boolean.FALSE, new String[]{"listoperationcolumnap","toolbarap"});
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Two paths: the delete keys save a snapshot of the selected rows, while new caches the
        // types already in use; any other key passes straight through.
        if (!"delete".equals(operateKey) && !"deletehspm".equals(operateKey)) {
            if ("new".equals(operateKey)) {
                // The type ids are stored as JSON under hasReformAttachEducerttype, which the
                // certificate edit form reads from its parent view's cache to drop those types
                // from its certtype picker.
                Set<String> existType = ManFileFormMobHelper.hasAttachmentEducerttypeIdSet(getView(), "2");
                getPageCache().put("hasReformAttachEducerttype", SerializationUtils.toJsonString(existType));
            }
        } else {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            if (CollectionUtils.isEmpty(listSelectedData)) {
                return;
            }

            // Each selected row's primary key is read as a Long for the repository lookup.
            List<Long> pkIdList = listSelectedData.stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
            DynamicObject[] dbDyArr = this.pereduexpinfoRepository.queryPereduexpcertById(pkIdList);
            if (HRArrayUtils.isEmpty(dbDyArr)) {
                return;
            }

            // Maps row id to certtype id, both as strings, and keeps the first entry when ids
            // repeat, e.g. rows 11 and 12 of types 501 and 502 give {"11":"501","12":"502"}. It is
            // cached because afterDoOperation can no longer read a deleted row's type.
            Map<String, String> certTypeMap = Arrays.stream(dbDyArr).collect(
                    Collectors.toMap(dy -> dy.getString("id"), dy -> dy.getString("certtype.id"), (k1, k2) -> k1));
            getPageCache().put("delcertid", SerializationUtils.toJsonString(certTypeMap));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        Object source = afterDoOperationEventArgs.getSource();
        // Only a successful delete or deletehspm goes on; failed or other operations leave the
        // parent cache untouched.
        if (!("delete".equals(operateKey) || "deletehspm".equals(operateKey)) || operationResult == null
                || !operationResult.isSuccess()) {
            return;
        }

        ListSelectedRowCollection listSelectedData = null;
        // The selection is read from the operation source, which is either a Delete or a Donothing
        // operation; any other source leaves it null and ends the method.
        if (source instanceof Delete) {
            listSelectedData = ((Delete) afterDoOperationEventArgs.getSource()).getListSelectedData();
        } else if (source instanceof Donothing) {
            listSelectedData = ((Donothing) afterDoOperationEventArgs.getSource()).getListSelectedData();
        }

        if (listSelectedData == null) {
            return;
        }

        // Depends on beforeDoOperation having cached the pre-delete snapshot; without it there is
        // no record of which types the removed rows carried.
        String certTypeStr = getPageCache().get("delcertid");
        if (HRStringUtils.isEmpty(certTypeStr)) {
            return;
        }

        Map<String, String> dbCertMap = (Map<String, String>)SerializationUtils.fromJsonString(certTypeStr, Map.class);
        if (HRMapUtils.isEmpty(dbCertMap)) {
            return;
        }

        // The parent view's advconap_ cache is a JSON map keyed by "advconap_" plus a certtype id;
        // it is read, patched below and written back whole.
        Map<String, Object> advconapCertMap = (Map<String, Object>) SerializationUtils.fromJsonString(getView().getParentView().getPageCache().get("advconap_"), Map.class);

        List<Long> pkIdList = listSelectedData.stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
        // Querying the same ids after the delete shows which rows still exist; a row found here
        // was not removed.
        DynamicObject[] existDbCertDys = this.pereduexpinfoRepository.queryPereduexpcertById(pkIdList);
        Map<String, String> existDbCertMap = new HashMap<>(16);
        if (HRArrayUtils.isNotEmpty(existDbCertDys)) {
            existDbCertMap = Arrays.stream(existDbCertDys).collect(
                    Collectors.toMap(dy -> dy.getString("id"), dy -> dy.getString("certtype.id"), (k1, k2) -> k1));
        }
        for (Map.Entry<String, String> entries : dbCertMap.entrySet()) {
            String key = entries.getKey();
            String delCertTypeId = entries.getValue();
            // Only rows missing after the delete mark their type: with the snapshot
            // {"11":"501","12":"502"} and row 12 still present, only advconap_501 is set to "0".
            if (HRStringUtils.isEmpty(existDbCertMap.get(key))) {
                advconapCertMap.put("advconap_" + delCertTypeId, "0");
                getView().getParentView().setVisible(Boolean.FALSE, "advconap_" + delCertTypeId);
            }
        }
        getView().getParentView().getPageCache().put("advconap_", SerializationUtils.toJsonString(advconapCertMap));
    }

    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        super.billClosedCallBack(e);
        // addcertid is written into this list's page cache by the certificate edit form's
        // beforeClosed after a save click. It is passed on through ManFileFormMobHelper and then
        // removed, so a later close without a save does not pass it on again.
        String certTypeStr = getPageCache().get("addcertid");
        if (HRStringUtils.isNotEmpty(certTypeStr)) {
            ManFileFormMobHelper.putAdvconapCert(getView(), certTypeStr, "2");
            getPageCache().remove("addcertid");
        }
    }
}
