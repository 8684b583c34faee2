package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Change history of a bill. Each record of the history entity holds one version of the bill:
 * id, reason, version, applyid, applycreate, applybillno, creator, createtime, the bill's id
 * (bizid) and entity (bizentity), and the bill serialized in base64 (billinfo).
 */
public class BillChangeHistoryHelper {

    private static final String HISTORY_PROPS = "id,reason,version,applyid,applycreate,applybillno,creator,createtime,"
            + "bizid,bizentity,billinfo";

    /** Back colour of a changed field or cell. */
    private static final String CHANGE_COLOR = "#ff0000";

    /** Row index of the header in the view's back-colour marks. */
    private static final int HEAD_ROW = -1;

    /**
     * True when the form shows a history version: its entries then come from that version.
     */
    public static boolean loadEntrysInfo(IFormView view) {
        return view.getFormShowParameter().getCustomParams().containsKey("openHistoryId");
    }

    public static DynamicObject getChangeHistoryById(Long historyId, String historyEntity) {
        DynamicObject[] historys = BusinessDataServiceHelper.load(historyEntity, HISTORY_PROPS,
                new QFilter[]{new QFilter("id", "=", historyId)});
        return historys.length == 0 ? null : historys[0];
    }

    public static DynamicObject deserializeBillInfo(DynamicObject history) {
        return (DynamicObject) SerializationUtils.deSerializeFromBase64(history.getString("billinfo"));
    }

    /**
     * The bill's history records, oldest first.
     */
    public static DynamicObject[] getChangeHistoryByBizId(Long bizId, String bizEntity, String historyEntity) {
        DynamicObject[] historys = BusinessDataServiceHelper.load(historyEntity, HISTORY_PROPS,
                new QFilter[]{new QFilter("bizid", "=", bizId).and(new QFilter("bizentity", "=", bizEntity))});
        Arrays.sort(historys, Comparator.comparing((DynamicObject h) -> h.getDate("createtime"),
                Comparator.nullsFirst(Comparator.<Date>naturalOrder())).thenComparing(h -> h.getLong("id")));
        return historys;
    }

    /**
     * Left: whether a later version exists; right: that version's bill, or null.
     */
    public static Pair<Boolean, DynamicObject> getNextChangeHistory(DynamicObject history, String historyEntity) {
        List<DynamicObject> historys = Arrays.asList(getChangeHistoryByBizId(history.getLong("bizid"),
                history.getString("bizentity"), historyEntity));
        for (int i = 0; i < historys.size() - 1; i++) {
            if (Objects.equals(historys.get(i).getPkValue(), history.getPkValue())) {
                return Pair.of(true, deserializeBillInfo(historys.get(i + 1)));
            }
        }
        return Pair.of(false, null);
    }

    /**
     * Marks the header fields whose values differ between the two bills.
     */
    public static void showChangePropForFormView(DynamicObject oldBill, DynamicObject newBill, IFormView view) {
        for (IDataEntityProperty property : oldBill.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof EntryProp || "id".equals(name)
                    || !newBill.getDataEntityType().getProperties().containsKey(name)) {
                continue;
            }
            if (!Objects.equals(DynamicObjectCompareHelper.comparable(oldBill.get(name)),
                    DynamicObjectCompareHelper.comparable(newBill.get(name)))) {
                view.setBackColor(CHANGE_COLOR, HEAD_ROW, name);
            }
        }
    }

    /**
     * Marks the cells of the old bill's entry rows that differ in the new bill, whose rows are
     * matched by the entryKey field (a row without a match is marked whole). True when anything
     * differs, rows only in the new bill included.
     */
    public static boolean showChangePropForEntryGrid(DynamicObject oldBill, DynamicObject newBill, String entryName,
                                                     String entryKey, IFormView view) {
        List<DynamicObject> oldRows = DynamicObjectCompareHelper.entryRows(oldBill, entryName);
        List<DynamicObject> newRows = DynamicObjectCompareHelper.entryRows(newBill, entryName);
        boolean changed = oldRows.size() != newRows.size();
        for (int row = 0; row < oldRows.size(); row++) {
            DynamicObject oldRow = oldRows.get(row);
            List<String> fields = DynamicObjectCompareHelper.differingFields(oldRow,
                    DynamicObjectCompareHelper.findRow(newRows, entryKey, oldRow));
            if (!fields.isEmpty()) {
                changed = true;
                view.setBackColor(CHANGE_COLOR, row, fields.toArray(new String[0]));
            }
        }
        return changed;
    }
}
