/*
 * Static helpers for the roster report. They resolve a dotted field name to the entity metadata
 * item that defines it, fill a filter grid's filterable fields and captions from a query entity
 * and a display plan, read the report's cached maximum row count, and add an admin org permission
 * filter. No state is kept between calls. getFieldItem uses the caller's metaMap as its cache, and
 * the filter methods change the grid or filter list they are given.
 */
package kd.hr.hspm.formplugin.web.report.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.repository.ReportDisplayRepository;

/**
 * 花名册工具类
 */
public class EmpReportHelper {
    private static final Log LOGGER = LogFactory.getLog(EmpReportHelper.class);
    private static final String FIELD_CAPTION = "fieldCaption";
    private static final String FIELD_NAME = "fieldName";
    /**
     * This is the permission property sent to the HR permission service, and it is also the key
     * suffix of that service's custom parameter.
     */
    private static final String FIELD_ADMINIORG = "hrpi_empposorgrel.adminorg";

    /**
     * These source methods are the only callers for which addAdminOrgFilter adds a permission
     * filter.
     */
    private static final String GET_LOOKUP_LIST = "getLookUpList";

    private static final String SET_ITEM_BY_NUMBER = "setItemByNumber";

    private static final String CLICK = "click";


    /**
     * 获取取数字段属性列表
     *
     * @param joinEntityAliasSet join实体别名列表
     * @param fieldName          字段名称
     * @param metaMap            实体对象map
     * @return 取数字段属性列表
     * @deprecated 改成使用map实现
     */
    @Deprecated
    public static Tuple<String, EntityItem<?>> getFieldItem(Set<String> joinEntityAliasSet,
                                                            String fieldName,
                                                            Map<String, EntityMetadata> metaMap) {
        String page = "hspm_ermanfile";
        // Only the text before the first dot is treated as an alias, so a name without a dot is
        // its own alias.
        String entityAlias = fieldName.split("\\.")[0];
        if (joinEntityAliasSet.contains(entityAlias)) {
            page = entityAlias;
            // The alias prefix is removed so the rest matches an item key. For example, 'emp.name'
            // with 'emp' joined becomes page 'emp' and field 'name'. Otherwise the full name is
            // looked up on hspm_ermanfile.
            fieldName = fieldName.replaceFirst(page + "\\.", "");
        }
        EntityMetadata metadata = metaMap.get(page);
        if (metadata == null) {
            // In this overload the alias itself is used as the entity number to load; the
            // map-based overload maps the alias to an entity number first.
            String id = MetadataDao.getIdByNumber(page, MetaCategory.Entity);
            metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
            metaMap.put(page, metadata);
        }
        List<EntityItem<?>> list = metadata.getItems();
        EntityItem<?> item = null;
        // This is a linear search by key. If nothing matches, the tuple carries a null item, and
        // callers must check for it.
        for (EntityItem<?> entityItem : list) {
            if (fieldName.equals(entityItem.getKey())) {
                item = entityItem;
                break;
            }
        }
        return Tuple.create(page, item);
    }


    /**
     * 获取取数字段属性列表
     *
     * @param joinEntityAliasMap join实体别名Map
     * @param fieldName          字段名称
     * @param metaMap            实体对象map
     * @return 取数字段属性列表
     */
    public static Tuple<String, EntityItem<?>> getFieldItem(Map<String, String> joinEntityAliasMap,
                                                            String fieldName,
                                                            Map<String, EntityMetadata> metaMap) {
        String page = "hspm_ermanfile";
        String entityAlias = fieldName.split("\\.")[0];
        if (joinEntityAliasMap.containsKey(entityAlias)) {
            page = entityAlias;
            fieldName = fieldName.replaceFirst(page + "\\.", "");
        }
        EntityMetadata metadata = metaMap.get(page);
        if (metadata == null) {
            // The cache is keyed by alias while metadata is read for the mapped entity number, so
            // two aliases of one entity each load their own copy. The default applies only when
            // page is hspm_ermanfile itself.
            String entityName = joinEntityAliasMap.getOrDefault(page, "hspm_ermanfile");
            String id = MetadataDao.getIdByNumber(entityName, MetaCategory.Entity);
            metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
            metaMap.put(page, metadata);
        }
        List<EntityItem<?>> list = metadata.getItems();
        EntityItem<?> item = null;
        for (EntityItem<?> entityItem : list) {
            if (fieldName.equals(entityItem.getKey())) {
                item = entityItem;
                break;
            }
        }

        return Tuple.create(page, item);
    }

    /**
     * 过滤器增加可筛选字段
     *
     * @param entityName 实体编号
     * @param filterGrid 过滤器
     */
    public static void setFilterFields(String entityName, FilterGrid filterGrid) {
        // The entity must be a query entity, or the cast fails. Every select field alias becomes a
        // filterable key, in select field order.
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(entityName);
        List<QuerySelectField> fields = queryEntityType.getSelectFields();
        ArrayList<String> filterFileds = new ArrayList<>(fields.size());
        for (QuerySelectField field : fields) {
            String alias = field.getAlias();
            filterFileds.add(alias);
        }
        filterGrid.setFilterFieldKeys(filterFileds);
    }

    /**
     * 获取过滤器字段别名
     *
     * @param filterGrid    过滤器
     * @param displayPlanId 方案ID
     */
    public static void getFilterGrid(FilterGrid filterGrid, Long displayPlanId) {
        List<Map<String, Object>> fieldColumns = filterGrid.getFilterColumns();

        // Captions come first from the display plan, then from the query entity's localized
        // display names; if neither has one, the grid's own caption stays.
        Map<String, String> selectMap = ReportDisplayRepository.getField(displayPlanId);
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber());
        List<QuerySelectField> querySelectFieldList = queryEntityType.getSelectFields();
        // Aliases must be unique, because Collectors.toMap throws IllegalStateException on a
        // duplicate key.
        Map<String, String> querySelectFieldMap = querySelectFieldList.stream().collect(Collectors.toMap(QuerySelectField::getAlias, querySelectField -> querySelectField.getLocaleDisplayName().getLocaleValue()));
        // Each column map is changed in place, and nothing is written back to the grid afterwards.
        for (int i = fieldColumns.size() - 1; i >= 0; i--) {
            Map<String, Object> fieldColumnMap = fieldColumns.get(i);
            String fieldCaption = (String) fieldColumnMap.get(FIELD_CAPTION);
            String fieldName = (String) fieldColumnMap.get(FIELD_NAME);

            String name = selectMap.get(fieldName);

            // For example, a plan entry mapping a field to 'Staff name' overrides the caption.
            // With no plan entry and no matching select field, an empty caption leaves the column
            // untouched.
            if (HRStringUtils.isNotEmpty(name)) {
                fieldColumnMap.put(FIELD_CAPTION, name);
            } else {
                fieldCaption = querySelectFieldMap.getOrDefault(fieldName, fieldCaption);
                if (HRStringUtils.isNotEmpty(fieldCaption)) {
                    fieldColumnMap.put(FIELD_CAPTION, fieldCaption);
                }
            }
        }
    }

    /**
     * 获取最大查询行数
     *
     * @param reportList 报表列表
     * @return int
     */
    public static int getRowCount(ReportList reportList) {
        AbstractReportListModel reportModel = (AbstractReportListModel) reportList.getReportModel();
        // This assumes the model is an AbstractReportListModel whose query parameter holds batch
        // info. The result is the maximum row count that batch query has cached.
        ReportBatchQueryInfo reportBatchQueryInfo = (ReportBatchQueryInfo) reportModel.getReportQueryParam().byBatchInfo();
        return reportBatchQueryInfo.getMaxRowCountCached();
    }

    /**
     * 以管理组织维度的过滤条件
     *
     * @param sourceMethod          初始化来源
     * @param filters               查询过滤条件
     * @param structlongnumberField 查询的管理组织长编码字段
     * @param adminorgIdField       查询的管理组织ID字段
     */
    public static void addAdminOrgFilter(String sourceMethod, List<QFilter> filters, String structlongnumberField, String adminorgIdField) {
        // Any other source method returns without adding a filter, so the query stays unrestricted
        // by admin org.
        if (!GET_LOOKUP_LIST.equals(sourceMethod) && !SET_ITEM_BY_NUMBER.equals(sourceMethod) && !CLICK.equals(sourceMethod)) {
            return;
        }
        //需要进行组织权限管控
        //获取当前登录人在当前页面下的管理组织权限
        AuthorizedOrgResultWithSub permOrgResultWithSub = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService",
                "getUserAdminOrgsF7WithSub",
                new Object[]{RequestContext.get().getCurrUserId(), "1WXBPN7+OHJZ",
                        "hspm_reportquery",
                        "47150e89000000ac", FIELD_ADMINIORG,
                        getStructProjectCustomInParam(FIELD_ADMINIORG)});
        LOGGER.info("EmpReportHelper#addAdminOrgFilter permOrgResultWithSub.isHasAllOrgPerm():{}", permOrgResultWithSub.isHasAllOrgPerm());
        // Users with permission on every organisation get no extra filter.
        if (permOrgResultWithSub.isHasAllOrgPerm()) { //是否有所有组织权限
            return;
        }
        if (CollectionUtils.isEmpty(permOrgResultWithSub.getHasPermOrgsWithSub())) { //没有查看权限则不返回任何数据
            // An 'in' over an empty list is added as a match-nothing condition, because leaving
            // the filters unchanged would return every row.
            filters.add(new QFilter(adminorgIdField, "in", new ArrayList<Long>(0)));
            return;
        }
        //获取当前登录人在当前页面下的所有管理组织
        List<Long> orgIds = permOrgResultWithSub.getHasPermOrgsWithSub().stream().map(OrgSubInfo::getOrgId).collect(Collectors.toList());
        //获取当前登录人在当前页面下的所有管理组织长编码中带下级组织的部门
        List<String> orgStructLongNumberList = permOrgResultWithSub.getHasPermOrgsWithSub().stream()
                .filter(OrgSubInfo::isContainsSub)
                .map(OrgSubInfo::getLongStructNumber).collect(Collectors.toList());
        // The result is one OR chain. It has a 'like' condition on the long number for each org
        // that includes sub-orgs, plus an id 'in' condition for all permitted orgs. For example,
        // org 10 with sub-orgs and long number L10, together with org 20 without sub-orgs, gives
        // (long number like '%L10%') or (id in [10, 20]).
        QFilter authQF = null;
        //获取有管理组织子级权限的所有管理组织
        if (!CollectionUtils.isEmpty(orgStructLongNumberList)) {
            for (String structNumber : orgStructLongNumberList) {
                if (authQF == null) {
                    authQF = new QFilter(structlongnumberField, "like", '%' + structNumber + '%');
                } else {
                    authQF.or(new QFilter(structlongnumberField, "like", '%' + structNumber + '%'));
                }
            }
        }
        // orgIds maps the non-empty permission list one to one, so it is never empty here, and
        // authQF is non-null when it is added.
        if (!CollectionUtils.isEmpty(orgIds)) {
            if (authQF == null) {
                authQF = new QFilter(adminorgIdField, "in", orgIds);
            } else {
                authQF.or(new QFilter(adminorgIdField, "in", orgIds));
            }
        }
        LOGGER.info("EmpReportHelper#addAdminOrgFilter authQF:{}", authQF);
        filters.add(authQF);

    }

    /**
     * Builds the custom parameter map for the permission service: a single entry keyed by the
     * prefixed property name, holding a one-element list containing 1010L.
     */
    private static Map<String, Object> getStructProjectCustomInParam(String prop) {

        Map<String, Object> map = new HashMap<>(16);

        map.put("hr_dataperm_structprojectid_prop_" + prop, Lists.newArrayList(1010L));

        return map;
    }
}
