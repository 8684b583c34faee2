/* Stand-in of the host platform (kd.bos): opens forms, bills and lists from their metadata and runs their plug-ins. */
package kd.bos.host;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Opening a form creates its plug-ins by class name (metadata order), hands them the view and fires
 * initialize, registerListener, the data load, beforeBindData and afterBindData. Lists fire no list event
 * on opening: the host side fires them (ListView.fire*).
 */
public class FormHost {

    private FormHost() {
    }

    /** A plain form with new data. */
    public static FormView openForm(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return (FormView) show(parameter);
    }

    /** A bill: pk null/0 = a new bill, else a deep copy of the stored bill. */
    public static BillView openBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return (BillView) show(parameter);
    }

    /** The list of that bill form (form id "bos_list"). */
    public static ListView openList(String formId) {
        return (ListView) show(ShowFormHelper.createShowListForm(formId, false));
    }

    /** A new bill copied from the stored one (ids cleared); afterCopyData fires before the binding. */
    public static BillView copyBill(String formId, Object pk) {
        FormMetadata metadata = metadata(formId);
        DynamicObject data = DataStore.copy(stored(metadata.getEntityType(), pk));
        clearIds(metadata.getEntityType(), data);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        BillView view = new BillView(parameter, metadata);
        view.open(metadata.getPlugins("plugins"), data, true);
        return view;
    }

    /** Opens what a plug-in asked to show: BillShowParameter -> BillView, ListShowParameter -> ListView, else FormView. */
    public static IFormView show(FormShowParameter parameter) {
        return show(parameter, null);
    }

    /** Opens it with that page cache content already present (as left by an earlier request). */
    public static IFormView show(FormShowParameter parameter, Map<String, String> pageCache) {
        if (parameter instanceof ListShowParameter) {
            FormMetadata metadata = metadata(((ListShowParameter) parameter).getBillFormId());
            ListView view = new ListView((ListShowParameter) parameter, metadata);
            seed(view, pageCache);
            view.open(metadata.getPlugins("listPlugins"), new DynamicObject(metadata.getEntityType()), false);
            return view;
        }
        FormMetadata metadata = metadata(parameter.getFormId());
        MainEntityType type = metadata.getEntityType();
        FormView view;
        DynamicObject data;
        if (parameter instanceof BillShowParameter) {
            Object pk = ((BillShowParameter) parameter).getPkId();
            view = new BillView(parameter, metadata);
            if (DataStore.id(pk) == 0L) {
                data = new DynamicObject(type);
                defaultStatus(parameter, OperationStatus.ADDNEW);
            } else {
                data = DataStore.copy(stored(type, pk));
                defaultStatus(parameter, OperationStatus.EDIT);
            }
        } else {
            view = new FormView(parameter, metadata);
            data = new DynamicObject(type);
            defaultStatus(parameter, OperationStatus.ADDNEW);
        }
        seed(view, pageCache);
        view.open(metadata.getPlugins("plugins"), data, false);
        return view;
    }

    private static FormMetadata metadata(String formId) {
        FormMetadata metadata = formId == null ? null : FormMetadata.get(formId);
        if (metadata == null) {
            throw new IllegalArgumentException("no metadata/" + formId + ".json");
        }
        return metadata;
    }

    private static DynamicObject stored(MainEntityType type, Object pk) {
        DynamicObject stored = DataStore.load(type.getName(), pk);
        if (stored == null) {
            throw new IllegalArgumentException("no stored " + type.getName() + " with id " + pk);
        }
        return stored;
    }

    private static void clearIds(MainEntityType type, DynamicObject data) {
        data.set("id", 0L);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : data.getDynamicObjectCollection(p.getName())) {
                    row.set("id", 0L);
                }
            }
        }
    }

    private static void defaultStatus(FormShowParameter parameter, OperationStatus status) {
        if (parameter.getStatus() == null) {
            parameter.setStatus(status);
        }
    }

    private static void seed(FormView view, Map<String, String> pageCache) {
        if (pageCache != null) {
            for (Map.Entry<String, String> entry : pageCache.entrySet()) {
                view.getPageCache().put(entry.getKey(), entry.getValue());
            }
        }
    }
}
