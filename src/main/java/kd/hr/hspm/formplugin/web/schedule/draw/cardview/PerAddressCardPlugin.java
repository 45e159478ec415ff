/*
 * Builds the person's address card from every hrpi_peraddress row of the person in the "person"
 * custom parameter, newest created first, with no current-version filter. addresstype is the card
 * head, and addressinfo, countrycode and description are its content. Edit and delete label
 * prefixes are registered through defineSpecial, whose override adds fixed layout settings to the
 * map from the base class.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.cardview;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.hr.hspm.common.ext.file.CardBindDataDTO;
import kd.sdk.hr.hspm.common.vo.CardViewCompareVo;
import kd.sdk.hr.hspm.common.vo.DefineSpecialVo;
import kd.sdk.hr.hspm.common.vo.FieldTransVo;
import kd.sdk.hr.hspm.common.vo.PreBindDataVo;
import kd.sdk.hr.hspm.common.vo.QueryDbVo;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.base.AbstractCardDrawEdit;

@SdkDeprecated
public class PerAddressCardPlugin extends AbstractCardDrawEdit {
    private static final Log logger = LogFactory.getLog(PerAddressCardPlugin.class);
    private static final String HEAD_FIELDS = "addresstype";
    private static final String CONTENT_FIELDS = "addressinfo,countrycode,description";

    @Override
    protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {
        PreBindDataVo preBindDataVo = super.prefixHandlerBeforeBindData(args);
        Long personId = HRJSONUtils.getLongValOfCustomParam(preBindDataVo.getFormShowParameter().getCustomParam("person"));
        // Unlike the labor relation card, this returns the bound-data object unchanged rather than
        // null, so binding goes on with no address rows.
        if (personId == null || personId == 0) {
            // 查询不到人员id时不查询数据，直接返回
            return preBindDataVo;
        }

        // 组件配置
        CardViewCompareVo compareVo = new CardViewCompareVo("", HEAD_FIELDS, null, CONTENT_FIELDS, null);
        List<String> fields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
        QFilter[] conFilter = new QFilter[] {new QFilter("person", "=", personId)};
        QueryDbVo queryDbVo = new QueryDbVo(conFilter, fields, "hrpi_peraddress", "createtime desc");

        // 注册Bean-进行默认值附加、设置dataMap
        childPointModify(new CardBindDataDTO(this.getModel(), this.getView(), args, compareVo, getTimeMap(), queryDbVo));

        // 根据配置信息查询表并注册数据
        List<String> extFields = setChildFieldVo(new FieldTransVo(preBindDataVo.getDataMap(), compareVo));
        queryDbVo.setFields(extFields);
        queryAndAssDataFromDb(queryDbVo);

        // 设置编辑、删除按钮
        defineSpecial(new DefineSpecialVo(false, null, null, "shamedit_", "shamdel_"));

        return preBindDataVo;
    }

    @Override
    protected Map<String, Object> defineSpecial(DefineSpecialVo defineSpecialVo) {
        Map<String, Object> timeMap = super.defineSpecial(defineSpecialVo);
        timeMap.put("card", "1");
        timeMap.put("cardwidth", "340px");
        timeMap.put("margincontent", "96%");
        timeMap.put("attach", Boolean.TRUE);
        timeMap.put("dyfield", "dyfield");
        timeMap.put("resetap", Boolean.TRUE);
        timeMap.put("viewshowdialog", "1");
        return timeMap;
    }
}
