/*
 * Builds a list of changes between the bill on screen and a comparison bill that the subclass
 * supplies, and loads that list into a modification entry grid. The list is rebuilt when the user
 * selects the designated modification tab, or after a successful "submit" operation. Each
 * differing header field becomes one row holding its display name and its before and after values
 * as display text. Each configured entry grid that differs becomes one summary row instead.
 * Subclasses supply the comparison bill and every control and field key, can translate combo
 * values, and see the finished rows before they are written.
 */
package kd.tmc.fbp.formplugin.common.billversion;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractShowModifyTabEdit extends AbstractBasePlugIn implements TabSelectListener {

    /**
     * Header keys left out of the comparison, together with any key ending in "_id"; entry grid
     * properties are skipped separately in loadModifyInfo.
     */
    private final List<String> noCompareProp = Arrays.asList("id", "seq", "billno", "billstatus", "billhead_lk",
            "creator", "creatortime", "modifier", "modifytime", "auditor", "auditdate", "multilanguagetext", "applyreason", "benefiter", "creditcurrency", "creditamt", "issurety");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // If the form has no tab control under this key, no listener is added, and the grid is
        // filled only after a submit.
        Tab tab = getControl(getTabProp());
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Only the modification tab triggers a reload; selecting any other tab does nothing.
        if (evt.getTabKey().equals(getModifyTabProp())) {
            loadModifyInfo();
        }
    }

    private void loadModifyInfo() {
        DynamicObject commPareBill = getCommPareInfo();
        // With no comparison bill the grid is left as it is, so rows from an earlier load remain
        // visible.
        if (EmptyUtil.isEmpty(commPareBill)) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String, Object> newDataEntity = DynamicObjectCompareHelper.dynamicObj2Map(dataEntity);
        Map<String, Object> oldDataEntity = DynamicObjectCompareHelper.dynamicObj2Map(commPareBill);
        // Only the keys of the result are used below; the old and new values are read again from
        // the two DynamicObjects, so they keep their original types for setModifyData.
        Map<String, List<Object>> diffs = DynamicObjectCompareHelper.entriesDiffering(oldDataEntity, newDataEntity);
        DataEntityPropertyCollection propertys = this.getModel().getDataEntityType().getProperties();
        List<Map<String, Object>> entryLists = new ArrayList(diffs.size());


        // 比较单据头字段变更
        for (String key : diffs.keySet()) {
            // The suffix check drops keys such as "currency_id", so a change produces no row under
            // that key.
            if (this.noCompareProp.contains(key) || key.endsWith("_id")) {
                continue;
            }
            Map<String, Object> entry = new HashMap<>(16);
            IDataEntityProperty property = propertys.get(key);
            // Entry grids are reported by the second loop as a single summary row, not as
            // before/after values.
            if (property instanceof EntryProp) {
                continue;
            }
            LocaleString displayName = property.getDisplayName();
            entry.put(getModifyEntryFieldProp(), displayName);
            Object oldVal = commPareBill.get(key);
            Control control = this.getControl(key);
            Object newVal = dataEntity.get(key);
            // Combo fields hold stored codes, and getComboEditValue turns them into display text;
            // with the default implementation, which returns null, both sides show empty for combo
            // fields.
            if (control instanceof ComboEdit && EmptyUtil.isNoEmpty(oldVal)) {
                oldVal = getComboEditValue(key, oldVal.toString());
            }
            if (control instanceof ComboEdit && EmptyUtil.isNoEmpty(newVal)) {
                newVal = getComboEditValue(key, newVal.toString());
            }
            entry.put(getModifyEntryBeforeProp(), setModifyData(oldVal));
            entry.put(getModifyEntryAfterProp(), setModifyData(newVal));
            entryLists.add(entry);
        }

        // 比较单据分录字段变更
        Map<String, String> bizEntryMap = getEntryPropAndEntryKey();
        // Each map entry pairs an entry property name with the key passed to
        // comparePropForEntryGrid; a modified grid adds one row reading "<display name> has
        // changes" with no before or after values.
        for (Map.Entry<String, String> entry : bizEntryMap.entrySet()) {
            String entryName  = entry.getKey();
            boolean isModify = DynamicObjectCompareHelper.comparePropForEntryGrid(getModel(), commPareBill, entryName, entry.getValue());
            if (isModify) {
                Map<String, Object> entryModify = new HashMap<>(16);
                IDataEntityProperty property = propertys.get(entryName);
                LocaleString displayName = property.getDisplayName();
                entryModify.put(getModifyEntryFieldProp(), ResManager.loadKDString("%s有修改", "AbstractShowModifyTabEdit_3", "tmc-fbp-formplugin", new Object[]{displayName}));
                entryLists.add(entryModify);
            }
        }
        // The hook receives the same list instance that is written to the grid next, so changes a
        // subclass makes to it appear in the grid.
        setLoadEntryLists(entryLists);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The dirty flag is captured before the grid is filled inside beginInit/endInit and
        // restored afterwards, so showing the change list does not leave the bill flagged as
        // modified.
        boolean dataChanged = this.getModel().getDataChanged();
        model.beginInit();
        TmcViewInputHelper.batchFillEntity(getModifyEntryProp(), model, entryLists);
        model.endInit();
        this.getView().updateView(getModifyEntryProp());
        this.getModel().setDataChanged(dataChanged);
    }


    /**
     * Default returns null for every code; subclasses override it to map a combo code to its
     * caption.
     */
    protected Object getComboEditValue(String key, String value) {
        return null;
    }

    /**
     * Turns a raw value into display form: a referenced object becomes its name property, a
     * BigDecimal is set to 6 places half-up (1.2345675 becomes 1.234568), a Boolean becomes
     * localized yes/no text, and a Date becomes "yyyy-MM-dd"; anything else is returned unchanged.
     */
    private Object setModifyData(Object val) {
        if (val instanceof DynamicObject) {
            // Assumes that any DynamicObject value belongs to a RefEntityType, because the cast is
            // not checked.
            String nameProperty = ((RefEntityType) ((DynamicObject) val).getDataEntityType()).getNameProperty();
            val = ((DynamicObject) val).getString(nameProperty);
        } else if (val instanceof BigDecimal) {
            val = ((BigDecimal) val).setScale(6, RoundingMode.HALF_UP);
        } else if (val instanceof Boolean) {
            val = (Boolean) val ? ResManager.loadKDString("是", "AbstractShowModifyTabEdit_0", "tmc-fbp-formplugin", new Object[0]) : ResManager.loadKDString("否", "AbstractShowModifyTabEdit_1", "tmc-fbp-formplugin", new Object[0]);
        } else if(val instanceof Date) {
            val = DateUtils.formatString((Date)val, "yyyy-MM-dd");
        }
        return val;
    }

    /**
     * Bill to compare against; an empty result means nothing is loaded.
     */
    protected abstract DynamicObject getCommPareInfo();

    protected abstract String getTabProp();

    protected abstract String getModifyTabProp();

    /**
     * Key of the modification grid; the next three give its field-name, before and after columns.
     */
    protected abstract String getModifyEntryProp();

    protected abstract String getModifyEntryFieldProp();

    protected abstract String getModifyEntryBeforeProp();

    protected abstract String getModifyEntryAfterProp();

    protected abstract Map<String, String> getEntryPropAndEntryKey();


    /**
     * No-op hook called with the built rows just before they are filled into the grid.
     */
    protected void setLoadEntryLists(List<Map<String, Object>> entryLists) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        //提交成功后刷新修改信息
        if ("submit".equals(opKey) && result.isSuccess()) {
            // Reloads whichever tab is showing, so the list reflects the data that was just
            // submitted.
            loadModifyInfo();
        }
    }

}
