/* Stand-in of the host platform (kd.bos): a shown form, its plug-ins, the user's actions on it and what it shows. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.host.Confirm;
import kd.bos.host.DataStore;
import kd.bos.host.Fields;
import kd.bos.host.FormMetadata;
import kd.bos.list.ListShowParameter;

/**
 * The user's actions (click, postBack, invokeOperation, ...) fire the plug-ins and the listeners registered
 * on controls. Each action is a request: a KDBizException that escapes it is shown as an error
 * (recorded in getErrors()) instead of being thrown.
 */
public class FormView implements IFormView {

    public static final String FILTER_CONTAINER = "filtercontainerap";

    protected final FormShowParameter parameter;
    protected final FormMetadata metadata;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final AbstractFormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Control> flexControls = new HashMap<>();
    private final MapPageCache pageCache = new MapPageCache();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<FormShowParameter, Object[]> f7Shown = new IdentityHashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final Map<String, Boolean> enables = new HashMap<>();
    private final Map<String, Boolean> visibles = new HashMap<>();
    private final Map<String, String> backColors = new HashMap<>();
    private final List<String> updatedViews = new ArrayList<>();
    private String formTitle;
    private int requestDepth;

    /** Host side: a view of that form (metadata of the form, or of the listed bill for lists). */
    public FormView(FormShowParameter parameter, FormMetadata metadata) {
        this.parameter = parameter;
        this.metadata = metadata;
        this.model = new AbstractFormDataModel(metadata.getEntityType(), plugins);
    }

    /**
     * Host side: creates the plug-ins by class name, hands them this view and fires initialize,
     * registerListener, (the data load; afterCopyData when copied), beforeBindData, afterBindData.
     */
    public void open(List<String> pluginClasses, DynamicObject data, boolean copied) {
        request(() -> {
            startPlugins(pluginClasses);
            model.setDataEntity(data);
            if (copied) {
                for (AbstractFormPlugin plugin : plugins()) {
                    plugin.afterCopyData(new EventObject(this));
                }
            }
            bindData();
        });
    }

    /** Creates the plug-ins by class name, hands them this view and fires initialize and registerListener. */
    private void startPlugins(List<String> pluginClasses) {
        plugins.clear();
        for (String className : pluginClasses) {
            AbstractFormPlugin plugin = newPlugin(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.registerListener(new EventObject(this));
        }
    }

    /**
     * Host side: the next request of this page as the platform runs it: those controls are built afresh
     * from the layout, and new plug-ins of the same classes are created, initialized and listening. The
     * model and the page cache stay.
     */
    protected void newRequest(String... rebuiltControls) {
        for (String key : rebuiltControls) {
            controls.remove(key);
        }
        List<String> pluginClasses = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            pluginClasses.add(plugin.getClass().getName());
        }
        startPlugins(pluginClasses);
    }

    private static AbstractFormPlugin newPlugin(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Class<?> type = Class.forName(className, true, loader != null ? loader : FormView.class.getClassLoader());
            return (AbstractFormPlugin) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    private void bindData() {
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.beforeBindData(new EventObject(this));
        }
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.afterBindData(new EventObject(this));
        }
    }

    /** Runs one user request; a KDBizException leaving it is shown as an error. */
    protected void request(Runnable action) {
        requestDepth++;
        try {
            action.run();
        } catch (KDBizException e) {
            if (requestDepth > 1) {
                throw e;
            }
            errors.add(e.getMessage());
        } finally {
            requestDepth--;
        }
    }

    /** A copy of the plug-in list, in metadata order. */
    protected List<AbstractFormPlugin> plugins() {
        return new ArrayList<>(plugins);
    }

    // ---------------------------------------------------------------- IFormView

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control != null) {
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    @Override
    public Control getFlexControl(String key, int row) {
        String cell = key + "#" + row;
        Control control = flexControls.get(cell);
        if (control == null) {
            control = createControl(key);
            if (control != null) {
                flexControls.put(cell, control);
            }
        }
        return control;
    }

    /** The control of a key: explicit metadata controls (tab pages included), then field editors. */
    protected Control createControl(String key) {
        Map<String, String> explicit = metadata.getControls();
        if (explicit.containsKey(key)) {
            return controlOf(key, explicit.get(key));
        }
        for (String spec : explicit.values()) {
            if (spec.startsWith("tab:") && pagesOf(spec).contains(key)) {
                return new TabPage(key, this);
            }
        }
        DynamicProperty p = Fields.fieldOf(entityType(), key);
        if (p == null) {
            return null;
        }
        return controlOf(key, p instanceof EntryProp ? "entrygrid" : p.getKind());
    }

    private Control controlOf(String key, String spec) {
        String kind = spec.indexOf(':') >= 0 ? spec.substring(0, spec.indexOf(':')) : spec;
        switch (kind) {
            case "tab":
                return new Tab(key, this, pagesOf(spec));
            case "filtercontainer":
                return newFilterContainer(key);
            case "entrygrid":
                return new EntryGrid(key, this);
            case "ref":
                return new BasedataEdit(key, this);
            case "combo":
                return new ComboEdit(key, this);
            case "date":
                return new DateEdit(key, this);
            case "text":
                return new TextEdit(key, this);
            default:
                return new Control(key, this);
        }
    }

    private static List<String> pagesOf(String tabSpec) {
        String pages = tabSpec.substring(tabSpec.indexOf(':') + 1).trim();
        List<String> keys = new ArrayList<>();
        for (String page : pages.split(",")) {
            if (!page.trim().isEmpty()) {
                keys.add(page.trim());
            }
        }
        return keys;
    }

    /** A filter container of the form's entity with the metadata's "filterColumns". */
    protected FilterContainer newFilterContainer(String key) {
        List<FilterColumn> columns = new ArrayList<>();
        JSONArray specs = metadata.getJson().getJSONArray("filterColumns");
        if (specs != null) {
            for (int i = 0; i < specs.size(); i++) {
                JSONObject spec = specs.getJSONObject(i);
                CommonFilterColumn column = new CommonFilterColumn(spec.getString("fieldName"));
                JSONArray items = spec.getJSONArray("items");
                if (items != null) {
                    for (int j = 0; j < items.size(); j++) {
                        JSONArray item = items.getJSONArray(j);
                        column.getComboItems().add(new ComboItem(new LocaleString(item.getString(0)), item.getString(1)));
                    }
                }
                if (spec.getString("default") != null) {
                    column.setDefaultValue(spec.getString("default"));
                }
                columns.add(column);
            }
        }
        return new FilterContainer(key, this, entityType(), columns);
    }

    protected MainEntityType entityType() {
        return metadata.getEntityType();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener callBack) {
        confirms.add(new Confirm(message, callBack));
    }

    @Override
    public OperationResult invokeOperation(String opKey) {
        return invokeOperation(opKey, OperateOption.create());
    }

    /**
     * Runs an operation: beforeDoOperation on every plug-in (a cancel stops it: a failed result, no
     * afterDoOperation), its effect, then afterDoOperation with the result.
     */
    @Override
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        OperationResult[] result = new OperationResult[1];
        request(() -> result[0] = operate(opKey, option));
        return result[0] == null ? new OperationResult(false) : result[0];
    }

    private OperationResult operate(String opKey, OperateOption option) {
        String type = opKey;
        Map<String, Object> operationParameter = null;
        JSONObject operations = metadata.getJson().getJSONObject("operations");
        JSONObject spec = operations == null ? null : operations.getJSONObject(opKey);
        if (spec != null) {
            if (spec.getString("type") != null) {
                type = spec.getString("type");
            }
            JSONObject parameters = spec.getJSONObject("parameter");
            if (parameters != null) {
                operationParameter = new LinkedHashMap<>(parameters);
            }
        }
        FormOperate operate = new FormOperate(opKey, type, operationParameter, entityType().getName(), option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedData());
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return new OperationResult(false);
        }
        OperationResult result = execute(type, operationParameter);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, opKey, result);
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** The rows an operation works on in a list; empty on a form. */
    protected ListSelectedRowCollection selectedData() {
        return new ListSelectedRowCollection();
    }

    /**
     * The effect of an operation by its type: save, submit and audit store a copy of the bill (an unsaved
     * bill gets its ids; entries not stored with the bill left out), refresh reloads the stored bill and
     * binds it again, newentry (parameter "entryId") adds an entry row; every operation succeeds.
     */
    protected OperationResult execute(String type, Map<String, Object> operationParameter) {
        switch (type) {
            case "save":
            case "submit":
            case "audit":
                store();
                break;
            case "refresh":
                refresh();
                break;
            case "newentry":
                if (operationParameter != null && operationParameter.get("entryId") != null) {
                    model.createNewEntryRow(operationParameter.get("entryId").toString());
                }
                break;
            default:
                break;
        }
        return new OperationResult(true);
    }

    /** Stores a copy of the bill without the entries that the layout lists under "unstoredEntries". */
    private void store() {
        DynamicObject data = model.getDataEntity();
        DynamicObject stored = DataStore.copy(data);
        JSONArray unstored = metadata.getJson().getJSONArray("unstoredEntries");
        if (unstored != null) {
            for (Object entry : unstored) {
                stored.getDynamicObjectCollection(entry.toString()).clear();
            }
        }
        DataStore.save(stored);
        data.set("id", stored.getPkValue());
        for (IDataEntityProperty p : entityType().getProperties()) {
            if (p instanceof EntryProp && (unstored == null || !unstored.contains(p.getName()))) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                DynamicObjectCollection storedRows = stored.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    rows.get(i).set("id", storedRows.get(i).getPkValue());
                }
            }
        }
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(stored.getPkValue());
        }
        model.setDataChanged(false);
    }

    private void refresh() {
        DynamicObject stored = DataStore.load(entityType().getName(), model.getDataEntity().getPkValue());
        if (stored != null) {
            model.setDataEntity(DataStore.copy(stored));
            bindData();
        }
    }

    @Override
    public void setEnable(Boolean enabled, int row, String... keys) {
        for (String key : keys) {
            enables.put(key + "#" + row, enabled);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibles.put(key, visible);
        }
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.formTitle = title == null ? null : title.getLocaleValue();
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updatedViews.add(key + ":" + row);
    }

    @Override
    public void setBackColor(String color, int row, String... keys) {
        for (String key : keys) {
            backColors.put(key + "#" + row, color);
        }
    }

    // ---------------------------------------------------------------- host side: what the view shows

    /** Host side: the first plug-in of that class, or null. */
    public <T> T getPlugin(Class<T> type) {
        for (AbstractFormPlugin plugin : plugins) {
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
        }
        return null;
    }

    /** Host side: the forms this view opened (showForm, F7 selectors, bills opened from a list), in order. */
    public List<FormShowParameter> getShownForms() {
        return new ArrayList<>(shownForms);
    }

    /** Host side: tip notifications shown. */
    public List<String> getTips() {
        return new ArrayList<>(tips);
    }

    /** Host side: error notifications shown (and messages of KDBizExceptions that ended a request). */
    public List<String> getErrors() {
        return new ArrayList<>(errors);
    }

    /** Host side: confirm boxes shown. */
    public List<Confirm> getConfirms() {
        return new ArrayList<>(confirms);
    }

    /** Host side: whether that field is enabled in that row (-1 for header fields); true unless set. */
    public boolean isEnable(String key, int row) {
        Boolean enabled = enables.get(key + "#" + row);
        return enabled == null || enabled;
    }

    /** Host side: whether that control is visible; true unless set. */
    public boolean isVisible(String key) {
        Boolean visible = visibles.get(key);
        return visible == null || visible;
    }

    /** Host side: the back colour of that field and row (-1 for header fields), null when unmarked. */
    public String getBackColor(String key, int row) {
        return backColors.get(key + "#" + row);
    }

    /** Host side: the title set by setFormTitle, or null. */
    public String getFormTitle() {
        return formTitle;
    }

    /** Host side: the redraws asked for, "key" or "key:row", in order. */
    public List<String> getUpdatedViews() {
        return new ArrayList<>(updatedViews);
    }

    // ---------------------------------------------------------------- host side: the user's actions

    /** Host side: the user clicks a control; the click listeners registered on it get the event. */
    public void click(String key) {
        request(() -> {
            Control control = existing(key);
            if (control instanceof TextEdit) {
                ((TextEdit) control).fireClick();
            }
        });
    }

    /** Host side: the user clicks a toolbar item; every plug-in's itemClick gets it. */
    public void itemClick(String itemKey) {
        request(() -> {
            ItemClickEvent evt = new ItemClickEvent(this, itemKey);
            for (AbstractFormPlugin plugin : plugins()) {
                plugin.itemClick(evt);
            }
        });
    }

    /** Host side: the user selects a page of a tab; the tab's listeners get it. */
    public void selectTab(String tabKey, String pageKey) {
        request(() -> {
            Control tab = existing(tabKey);
            if (!(tab instanceof Tab)) {
                throw new IllegalArgumentException(tabKey + " is not a tab");
            }
            ((Tab) tab).select(pageKey);
        });
    }

    /**
     * Host side: the user opens the selector (F7) of a reference field in a row (-1: a header field, or
     * the entry's current row). The field's beforeF7Select listeners get the selector list; unless they
     * cancel, it is shown and returned (null when cancelled).
     */
    public ListShowParameter f7(String fieldKey, int row) {
        ListShowParameter[] shown = new ListShowParameter[1];
        request(() -> {
            DynamicProperty p = Fields.fieldOf(entityType(), fieldKey);
            if (p == null || !"ref".equals(p.getKind())) {
                throw new IllegalArgumentException(fieldKey + " is not a reference field");
            }
            int focused = focus(fieldKey, row);
            BasedataEdit edit = getControl(fieldKey);
            ListShowParameter selector = new ListShowParameter();
            selector.setFormId("bos_listf7");
            EntryProp entry = Fields.entryOf(entityType(), fieldKey);
            selector.setBillFormId(p.getRefEntity(entry == null ? model.getDataEntity()
                    : focused < 0 ? null : model.getEntryRowEntity(entry.getName(), focused)));
            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, p, focused, selector);
            edit.fireBeforeF7Select(evt);
            if (!evt.isCancel()) {
                shownForms.add(selector);
                f7Shown.put(selector, new Object[] {fieldKey, focused});
                shown[0] = selector;
            }
        });
        return shown[0];
    }

    /** Host side: the user clicks a hyperlink cell; the hyperlink listeners of its entry grid get it. */
    public void hyperLink(String fieldKey, int row) {
        request(() -> {
            EntryProp entry = Fields.entryOf(entityType(), fieldKey);
            int focused = focus(fieldKey, row);
            if (entry != null) {
                EntryGrid grid = getControl(entry.getName());
                grid.fireHyperLinkClick(new HyperLinkClickEvent(grid, fieldKey, focused));
            }
        });
    }

    /**
     * Host side: the user types a value into a field (row -1: a header field, or the entry's current
     * row). Every plug-in's beforeFieldPostBack gets it; unless cancelled the value goes to the model
     * (firing propertyChanged). Returns whether it did.
     */
    public boolean postBack(String fieldKey, int row, Object value) {
        boolean[] posted = new boolean[1];
        request(() -> {
            int focused = focus(fieldKey, row);
            BeforeFieldPostBackEvent evt = new BeforeFieldPostBackEvent(getControl(fieldKey), value, focused);
            for (AbstractFormPlugin plugin : plugins()) {
                plugin.beforeFieldPostBack(evt);
            }
            if (!evt.isCancel()) {
                if (focused >= 0) {
                    model.setValue(fieldKey, value, focused);
                } else {
                    model.setValue(fieldKey, value);
                }
                posted[0] = true;
            }
        });
        return posted[0];
    }

    /**
     * Host side: a form this view showed is closed with that return data. A selector opened by f7 with
     * a non-empty ListSelectedRowCollection posts the first row's pk back into its field; a form shown
     * with a CloseCallBack fires every plug-in's closedCallBack with its action id and the data.
     */
    public void closeChild(FormShowParameter shown, Object returnData) {
        request(() -> {
            Object[] f7 = f7Shown.get(shown);
            if (f7 != null && returnData instanceof ListSelectedRowCollection
                    && !((ListSelectedRowCollection) returnData).isEmpty()) {
                postBack((String) f7[0], (Integer) f7[1],
                        ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue());
            }
            if (shown.getCloseCallBack() != null) {
                ClosedCallBackEvent evt = new ClosedCallBackEvent(this, shown.getCloseCallBack().getActionId(), returnData);
                for (AbstractFormPlugin plugin : plugins()) {
                    plugin.closedCallBack(evt);
                }
            }
        });
    }

    /** Host side: the user answers the last open confirm box; every plug-in's confirmCallBack gets it. */
    public void answerConfirm(MessageBoxResult result) {
        Confirm open = null;
        for (Confirm confirm : confirms) {
            if (confirm.getResult() == null) {
                open = confirm;
            }
        }
        if (open == null) {
            throw new IllegalStateException("no open confirm box");
        }
        Confirm answered = open;
        request(() -> {
            answered.setResult(result);
            String callBackId = answered.getListener() == null ? null : answered.getListener().getCallBackId();
            MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, callBackId, result);
            for (AbstractFormPlugin plugin : plugins()) {
                plugin.confirmCallBack(evt);
            }
        });
    }

    /** Host side: the user closes the form; every plug-in's beforeClosed gets the returned event. */
    public BeforeClosedEvent close() {
        BeforeClosedEvent evt = new BeforeClosedEvent(this);
        request(() -> {
            for (AbstractFormPlugin plugin : plugins()) {
                plugin.beforeClosed(evt);
            }
        });
        return evt;
    }

    /** Host side: the user selects rows of an entry grid; the first becomes the current row. */
    public void selectRows(String entryKey, int... rows) {
        Control grid = existing(entryKey);
        if (!(grid instanceof EntryGrid)) {
            throw new IllegalArgumentException(entryKey + " is not an entry grid");
        }
        ((EntryGrid) grid).setSelectRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[0]);
        }
    }

    /**
     * Host side: the user opens the selector of a column of the filter container "filtercontainerap";
     * the listeners registered on the container get the returned event.
     */
    public BeforeFilterF7SelectEvent fireFilterF7(String fieldName, String refEntity) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(fieldName, refEntity);
        request(() -> filterF7(evt));
        return evt;
    }

    protected void filterF7(BeforeFilterF7SelectEvent evt) {
        Control container = existing(FILTER_CONTAINER);
        ((FilterContainer) container).fireBeforeF7Select(evt);
    }

    /** The control of that key; the form must have it. */
    protected Control existing(String key) {
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("form " + getFormId() + " has no control " + key);
        }
        return control;
    }

    /** Focuses the row of an entry field (row -1: its current row); -1 for header fields. */
    private int focus(String fieldKey, int row) {
        EntryProp entry = Fields.entryOf(entityType(), fieldKey);
        if (entry == null) {
            return -1;
        }
        if (row >= 0) {
            model.setEntryCurrentRowIndex(entry.getName(), row);
            return row;
        }
        return model.getEntryCurrentRowIndex(entry.getName());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + getFormId() + ")";
    }

    /** The page cache: a map of strings. */
    private static class MapPageCache implements IPageCache {

        private final Map<String, String> values = new LinkedHashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
