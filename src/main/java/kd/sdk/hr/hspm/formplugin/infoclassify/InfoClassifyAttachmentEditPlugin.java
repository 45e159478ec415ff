/*
 * The base of the info-classify edit pages with an attachment panel (attachmentpanelap_std). On
 * bind it shows the record's attachments and lets the page cache them (setAttachment). Before a
 * save it empties the fields the page ignores (page cache "cacheingore"); after the save it hands
 * the panel's attachments and the uids removed since the bind to doOperationWithAttachment.
 */
package kd.sdk.hr.hspm.formplugin.infoclassify;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.dto.InfoClassifyEntityKeyDTO;

public abstract class InfoClassifyAttachmentEditPlugin extends InfoClassifyEditPlugin {
    private static final String PANEL = "attachmentpanelap_std";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object pkId = getModel().getDataEntity().getPkValue();
        if (pkId != null) {
            AttachmentPanel panel = getControl(PANEL);
            panel.setAttachmentData(AttachmentServiceHelper.getAttachments(getView().getEntityId(), pkId, PANEL));
            setAttachment();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String ignore = getPageCache().get("cacheingore");
        if ("save".equals(((FormOperate) args.getSource()).getOperateKey()) && HRStringUtils.isNotEmpty(ignore)) {
            for (Object field : SerializationUtils.fromJsonString(ignore, Set.class)) {
                getModel().getDataEntity().set(String.valueOf(field), null);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!"save".equals(args.getOperateKey()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        List<Map<String, Object>> attachments = ((AttachmentPanel) getControl(PANEL)).getAttachmentData();
        Set<String> removeUidSet = new HashSet<>();
        String cached = getPageCache().get(PANEL);
        if (HRStringUtils.isNotEmpty(cached)) {
            for (Object old : SerializationUtils.fromJsonString(cached, List.class)) {
                String uid = String.valueOf(((Map<String, Object>) old).get("uid"));
                if (attachments.stream().noneMatch(a -> uid.equals(String.valueOf(a.get("uid"))))) {
                    removeUidSet.add(uid);
                }
            }
        }
        doOperationWithAttachment(new ArrayList<>(attachments), removeUidSet, new InfoClassifyEntityKeyDTO(getView().getEntityId()));
        setAttachment();
    }

    /** Caches the panel's attachments (the page decides how). */
    protected void setAttachment() {
    }

    /** Keeps or removes the record's attachments after a save (the page decides how). */
    protected void doOperationWithAttachment(List<Map<String, Object>> attachments, Set<String> removeUidSet,
                                             InfoClassifyEntityKeyDTO infoClassifyEntityKeyDTO) {
    }

    protected boolean isFieldExist(String key) {
        return getModel().getDataEntityType().getAllFields().containsKey(key);
    }
}
