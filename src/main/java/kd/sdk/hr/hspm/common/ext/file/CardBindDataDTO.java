/*
 * What a card view hands to its extension point childPointModify before it reads its records:
 * model, view, event, the card fields, the front-end settings and the query.
 */
package kd.sdk.hr.hspm.common.ext.file;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sdk.hr.hspm.common.vo.CardViewCompareVo;
import kd.sdk.hr.hspm.common.vo.QueryDbVo;

public class CardBindDataDTO {
    private final IDataModel model;
    private final IFormView view;
    private final EventObject args;
    private final CardViewCompareVo compareVo;
    private final Map<String, Object> timeMap;
    private final QueryDbVo queryDbVo;

    public CardBindDataDTO(IDataModel model, IFormView view, EventObject args, CardViewCompareVo compareVo,
            Map<String, Object> timeMap, QueryDbVo queryDbVo) {
        this.model = model;
        this.view = view;
        this.args = args;
        this.compareVo = compareVo;
        this.timeMap = timeMap;
        this.queryDbVo = queryDbVo;
    }
}
