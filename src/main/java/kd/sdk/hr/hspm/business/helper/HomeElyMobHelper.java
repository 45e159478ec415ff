package kd.sdk.hr.hspm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

/**
 * @Description 移动端档案首页
 */
public class HomeElyMobHelper {
    /**
     * 档案的人员、员工、部门人、组织人、入职、任职、姓名和档案 id 作为页面的自定义参数
     */
    public static void setCustomParams(FormShowParameter showParameter, DynamicObject erFileDy) {
        showParameter.setCustomParam("person", erFileDy.getLong("person.id"));
        showParameter.setCustomParam("employee", erFileDy.getLong("employee.id"));
        showParameter.setCustomParam("depemp", erFileDy.getLong("depemp.id"));
        showParameter.setCustomParam("cmpemp", erFileDy.getLong("cmpemp.id"));
        showParameter.setCustomParam("empentrel", erFileDy.getLong("empentrel.id"));
        showParameter.setCustomParam("empposrel", erFileDy.getLong("empposrel.id"));
        showParameter.setCustomParam("name", erFileDy.getString("name"));
        showParameter.setCustomParam("erfileid", erFileDy.getLong("id"));
    }
}
