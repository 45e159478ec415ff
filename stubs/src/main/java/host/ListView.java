/*
 * The host stand-in's view of an opened list: the rows of one bill form read from the store with
 * the filters its plug-ins set, the rows chosen (the runner's "select") and, for a tree list, the
 * tree model beside it (root "0", current node at start the root).
 */
package host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DateColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.DateListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ListView extends FormView implements kd.bos.mvc.list.ListView, ITreeListView, ITreeModel {
    private final List<Object> selected = new ArrayList<>();
    private final Set<String> billForms = new HashSet<>();
    private TreeNode root = new TreeNode("", "0", "root");
    private Object currentNodeId = "0";

    ListView(String pageId, String billFormId, FormShowParameter parameter, FormView parent) {
        super(pageId, billFormId, billFormId, parameter, parent);
    }

    /** A list loads no data entity: its columns are made before it binds. */
    @Override
    protected void loadData() {
        columns();
    }

    @Override
    protected void shown() {
        refresh();
    }

    /**
     * The columns, the fields of the bill form's definition (a DateListColumn for a date):
     * beforeCreateListColumns, then one line.
     */
    private void columns() {
        List<IListColumn> columns = new ArrayList<>();
        for (String key : MetadataServiceHelper.getDataEntityType(getFormId()).getAllFields().keySet()) {
            JSONObject field = Metadata.field(getFormId(), key);
            columns.add(field != null && "date".equals(field.getString("type")) ? new DateListColumn(key) : new ListColumn(key));
        }
        fire(p -> ((AbstractListPlugin) p).beforeCreateListColumns(new BeforeCreateListColumnsArgs(this, columns)));
        if (!columns.isEmpty()) {
            Host.get().print("list columns " + columns.stream().map(c -> ((ListColumn) c).describe())
                    .collect(java.util.stream.Collectors.joining(", ")));
        }
    }

    @Override
    public String getBillFormId() {
        return getFormId();
    }

    public void select(List<Object> pks) {
        selected.clear();
        selected.addAll(pks);
    }

    /** The focused row: the first chosen one. */
    @Override
    public Object getFocusRowPkId() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selected);
    }

    /** The rows the list shows now (its plug-ins' filters, in their order), by pk. */
    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        List<Object> pks = new ArrayList<>();
        rows(new SetFilterEvent(this, new ArrayList<>())).forEach(row -> pks.add(row.getPkValue()));
        return new ListSelectedRowCollection(pks);
    }

    /** The list's filters, then setFilter on its plug-ins; the rows that pass, in the order set. */
    private List<DynamicObject> rows(SetFilterEvent event) {
        List<QFilter> filters = event.getQFilters();
        if (getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        fire(p -> ((AbstractListPlugin) p).setFilter(event));
        filters.addAll(event.getCustomQFilters());
        return Store.sort(Host.get().store().find(Host.get().table(getFormId()), filters.toArray(new QFilter[0])), event.getOrderBy());
    }

    /**
     * setFilter on the list plug-ins, then the matching rows in the order set,
     * beforeCreateListDataProvider and the page its provider gives, beforePackageData
     * on the page and packageData on each cell (a DateColumnDesc for a date), one line a row with
     * the formatted values.
     */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        SetFilterEvent event = new SetFilterEvent(this, filters);
        List<DynamicObject> rows = rows(event);
        BeforeCreateListDataProviderArgs provider = new BeforeCreateListDataProviderArgs(this);
        fire(p -> ((AbstractListPlugin) p).beforeCreateListDataProvider(provider));
        Host.get().print("list " + getFormId() + " filter " + filters + (event.getOrderBy() == null ? "" : " order " + event.getOrderBy()) + ": " + rows.size() + " rows");
        DynamicObjectCollection page = new DynamicObjectCollection(new DynamicObjectType(getFormId()));
        provider.getListDataProvider().setRows(rows);
        page.addAll(provider.getListDataProvider().getData(0, rows.size()));
        fire(p -> ((AbstractListPlugin) p).beforePackageData(new BeforePackageDataEvent(this, page)));
        for (DynamicObject row : page) {
            Map<String, Object> cells = new LinkedHashMap<>();
            row.getValues().forEach((key, value) -> {
                PackageDataEvent cell = new PackageDataEvent(value instanceof Date ? new DateColumnDesc(key) : new AbstractColumnDesc(key), row,
                        value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : value);
                fire(p -> ((AbstractListPlugin) p).packageData(cell));
                cells.put(key, cell.getFormatValue());
            });
            Host.get().print("  row " + cells);
        }
    }

    /** The picker of a filter field: filterContainerBeforeF7Select, then the rows of the entity it offers. */
    public void f7(String fieldName, String entity) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        fire(p -> ((AbstractListPlugin) p).filterContainerBeforeF7Select(event));
        List<DynamicObject> rows = Host.get().store().find(entity, event.getCustomQFilters().toArray(new QFilter[0]));
        Host.get().print("f7 " + fieldName + " " + entity + " filter " + event.getCustomQFilters() + ": " + rows.size() + " rows");
        rows.forEach(row -> Host.get().print("  row " + row));
    }

    @Override
    protected List<DynamicObject> operationData(AbstractOperate operate) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : operate.getListSelectedData().getPrimaryKeyValues()) {
            rows.add(Host.get().store().get(Host.get().table(getFormId()), pk));
        }
        return rows;
    }

    @Override
    protected void execute(String operateKey) {
        operateKey = Host.get().operationType(getFormId(), operateKey);
        if ("refresh".equals(operateKey)) {
            refresh();
        } else if ("delete".equals(operateKey)) {
            selected.forEach(pk -> Host.get().store().delete(Host.get().table(getFormId()), pk));
            selected.clear();
            refresh();
        } else if ("new".equals(operateKey)) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setStatus(OperationStatus.ADDNEW);
            bill.getOpenStyle().setShowType(ShowType.Modal);
            billForms.add(Host.get().open(bill, this).getPageId());
        }
    }

    /** A bill form that "new" opened has closed: billClosedCallBack. */
    void billClosed(FormView bill) {
        if (billForms.remove(bill.getPageId())) {
            fire(p -> ((AbstractListPlugin) p).billClosedCallBack(new BillClosedCallBackEvent(this)));
        }
    }

    /**
     * The runner's "hyperlink": a click on the FIELD cell of the focused row; unless a plug-in
     * cancels, the row's bill opens.
     */
    public void hyperlink(String field) {
        ListSelectedRowCollection rows = getSelectedRows();
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(getControl("billlistap"), field,
                rows.isEmpty() ? null : rows.get(0)));
        fire(p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
        if (!args.isCancel()) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(getBillFormId());
            parameter.setPkId(getFocusRowPkId());
            parameter.setStatus(OperationStatus.VIEW);
            Host.get().open(parameter, this);
        }
    }

    @Override
    public TreeView getTreeView() {
        return getControl("treeview");
    }

    @Override
    public ITreeModel getTreeModel() {
        return this;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
        Host.get().print("control treeview tree " + root);
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        currentNodeId = nodeId;
    }
}
