/*
 * Adds bill version history to a bill or base-data form and runs in one of two modes. If the form
 * is opened with an "openHistoryId" parameter, beforeBindData loads that change-history record and
 * overwrites the page with the bill stored in it. afterBindData then compares that bill with the
 * next version, or with the "bizBillInfo" passed in when there is none, and marks the changed
 * fields, grids and tabs. Without that parameter, afterBindData fills a modify-history entry from
 * the change-history records. Clicking a version or apply-number link in that entry opens the
 * first mode or the apply bill. The historyBill and deserialBill fields carry state from
 * beforeBindData to afterBindData.
 */
package kd.tmc.fbp.formplugin.common.billversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 表单页面显示单据版本
 *
 */
public abstract class AbstractBillVersionTabEdit extends AbstractBasePlugIn implements HyperLinkClickListener {

    // 查看历史版本的历史记录
	private DynamicObject historyBill;
	
	// 当前反序列化历史记录得到的对象
	private DynamicObject deserialBill;
	
	// 历史记录单据头的基础字段列表
	protected final List<String> hisHeadFields = Arrays.asList("h_id","h_reason","h_version", "h_applyid",
			"h_applycreate","h_applybillno","h_creator","h_createtime");
	
	/**
	 * Links in the modify-history grid are routed to hyperLinkClick. A form that lacks the grid
	 * gets no listener.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid grid = this.getControl(getModifyEntryName());
		if(grid != null) {
			grid.addHyperClickListener(this);
		}
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 如果传入了历史记录id，进行反序列化处理
		if(getView().getFormShowParameter().getCustomParams().containsKey("openHistoryId")) {
			// Sets the history mode state: the history record, then its deserialized bill, which
			// coverNowPageInfo and afterBindData both read.
			this.getView().setFormTitle(getFormTitle());
			Long historyId = (Long) this.getView().getFormShowParameter().getCustomParams().get("openHistoryId");
			historyBill = BillChangeHistoryHelper.getChangeHistoryById(historyId, getHistoryEntity());
			deserialBill = BillChangeHistoryHelper.deserializeBillInfo(historyBill);
			coverNowPageInfo();

			// Base-data forms keep their state in "status" and bills in "billstatus". Either way
			// the historical copy is shown as saved.
			String statusProp = "billstatus";
			if(isBaseDatabill()) {
			    statusProp = "status";
            }

			getModel().setValue(statusProp, BillStatusEnum.SAVE.getValue());
			// The subclass's buttons are hidden so the historical copy is only viewed.
			getView().setVisible(false, getHiddenButton().toArray(new String[0]));
		}
	}

	/**
	 * Replaces the page data with the deserialized bill. Each entry is emptied and refilled with
	 * the fields it shares with the stored rows. Header fields are copied only when the stored
	 * bill has them, except names ending in "_id" and "multilanguagetext".
	 */
	private void coverNowPageInfo() {
		for (IDataEntityProperty property : this.getModel().getDataEntityType().getProperties()) {
			String prop = property.getName();
			if(property instanceof EntryProp){
				// 1.移除现有单据分录信息
				DynamicObjectCollection entryEntity = getModel().getEntryEntity(prop);
				// Rows are deleted from last to first so the remaining indexes stay valid while
				// deleting.
				for (int seq = entryEntity.size() - 1; seq >= 0; seq--) {
					getModel().deleteEntryRow(prop, seq);
				}
				// An entry that the stored bill lacks is left empty.
				if(this.deserialBill.getDataEntityType().getProperties().containsKey(prop)) {
					// 2.反序列化的分录信息添加到现有单据页面上
					DynamicObjectCollection entrys = deserialBill.getDynamicObjectCollection(prop);
					for(DynamicObject entry : entrys) {
						DynamicObject addNew = getModel().getEntryEntity(prop).addNew();
						for (IDataEntityProperty entryProperty : getModel().getEntryEntity(prop)
								.getDynamicObjectType().getProperties()) {
							String entryName = entryProperty.getName();
							if(entry.getDataEntityType().getProperties().containsKey(entryName) 
									&& !"multilanguagetext".equals(entryName)) {
								addNew.set(entryName, entry.get(entryName));
							}
						}
					}
				}
			}else {
				// 3.反序列化的基础信息添加到现有单据页面上
				if(this.deserialBill.getDataEntityType().getProperties().containsKey(prop) 
						&& !prop.endsWith("_id") && !prop.equals("multilanguagetext")) {
					getModel().setValue(prop, this.deserialBill.get(prop));
				}
			}
		}
	}

	/**
	 * 初始化显示修改比较信息
	 *
	 */
	@Override
	public void afterBindData(EventObject e) {
		// Runs after the page data is bound, so in history mode the comparison works on the
		// overwritten fields.
		super.afterBindData(e);
		
		// 如果是查看历史版本，显示修改比较信息
		if(getView().getFormShowParameter().getCustomParams().containsKey("openHistoryId")) {
			// 获取下一版本单据反序列化得到对象
			Pair<Boolean, DynamicObject> pairBill = BillChangeHistoryHelper.getNextChangeHistory(this.historyBill, getHistoryEntity());
			DynamicObject compare = pairBill.getRight();
			// A null right value means this record is the newest version.
			if(compare == null) {
				// 如果没有下一版本，则使用传入的当前单据信息进行比较
				String bizBillInfo = (String)this.getView().getFormShowParameter().getCustomParams().get("bizBillInfo");
				// The form that opened this one supplies "bizBillInfo" as a Base64-serialized
				// DynamicObject, but only for the last history row.
				compare = (DynamicObject) SerializationUtils.deSerializeFromBase64(bizBillInfo);
			}
			//比较信息，修改字段添加标识
			BillChangeHistoryHelper.showChangePropForFormView(this.deserialBill, compare, this.getView());
			//分录添加比较信息
			Map<String, String> bizEntryMap = getEntryNameAndEntryKey();
			// Only first-level entries listed here mark their tab as modified.
			for(Map.Entry<String, String> entry : bizEntryMap.entrySet()) {
				boolean isModify  = BillChangeHistoryHelper.showChangePropForEntryGrid(this.deserialBill, compare, entry.getKey(), entry.getValue(), this.getView());
				if(isModify) {
					// 添加选项卡的说明提示
					showTabMessage(entry.getKey());
				}
			}
			// Second-level entries are compared but do not mark any tab. The default map is empty.
			Map<String, String> secondEntryMap = getSecondEntryNameAndEntryKey();
			for(Map.Entry<String, String> entry : secondEntryMap.entrySet()) {
				BillChangeHistoryHelper.showChangePropForEntryGrid(this.deserialBill, compare, entry.getKey(), entry.getValue(), this.getView());
			}
			setModifyTabVisible(false);
			// Values written while binding are not treated as unsaved edits.
			getModel().setDataChanged(false);
		} else {
			initModifyInfo();
		}
	}

	/**
	 * 添加选项卡的说明提示
	 *
	 */
	protected void showTabMessage(String entryName) {
		// Adds the "(有修改)" message to the tab mapped to the entry. With the default null map,
		// nothing is shown.
		Map<String, String> map = getEntryPropAndTabPage();
		if(map != null) {
			String tabPageName = map.get(entryName);
			if(tabPageName != null) {
				TabPage tabPage = getControl(tabPageName);
				tabPage.setMessage(ResManager.loadKDString("(有修改)","AbstractBillVersionTabEdit_0",
						"tmc-fbp-formplugin",new Object[0]));
			}
		}
	}
	
	/**
	 * 分录属性和选项卡对应关系
	 *
	 */
	protected Map<String, String> getEntryPropAndTabPage(){
		return null;
	}
	
	
	protected void initModifyInfo() {
		// A new bill has no history, so the modify tab stays hidden.
		if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
			setModifyTabVisible(false);
			return;
		}
		Long pkId = (Long)getModel().getValue("id");
		DynamicObject[] historys = BillChangeHistoryHelper.getChangeHistoryByBizId(
				pkId, this.getModel().getDataEntityType().getName(), getHistoryEntity());
		
		if (EmptyUtil.isEmpty(historys)) {
			setModifyTabVisible(false);
			return;
		}
		setModifyTabVisible(true);
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Existing rows are cleared first so that binding again does not duplicate the history
		// lines.
		model.deleteEntryData(getModifyEntryName());
		TableValueSetter vs = new TableValueSetter();
		model.beginInit();
		List<String> showProps = getShowFieldProp();
		LinkedHashMap<String,String> maps = new LinkedHashMap<>(16);
		// Each show field must contain "_". For example, "h_createtime" becomes column
		// "h_createtime" with lookup key "createtime", while "h_org.name" becomes column "h_org".
		// The LinkedHashMap keeps the keys in the column order.
		for (String showProp : showProps) {
			vs.addField(showProp.contains(".") ? showProp.substring(0, showProp.indexOf(".")) : showProp);
			String[] split = showProp.split("_");
			maps.put(split[1],showProp);
		}
		// 按历史记录填充修改记录分录行
		dealVsEntryInfo(historys,vs,maps);
		// Rows are created in one batch between beginInit and endInit, then the grid is refreshed.
		model.batchCreateNewEntryRow(getModifyEntryName(), vs);
		model.endInit();
		getView().updateView(getModifyEntryName());
		getModel().setDataChanged(false);		
	}
	// 将每条历史记录的显示字段值组装为分录行
	protected void dealVsEntryInfo(DynamicObject[] historys, TableValueSetter vs, LinkedHashMap<String, String> maps) {
		// Each history record gives one row in the map's key order. Keys of base history columns
		// (hisHeadFields) are read from the record itself, and all others from the bill
		// deserialized from it.
		for (DynamicObject history : historys) {
			List<Object> addRow = new ArrayList<>(16);
			DynamicObject applyBill = BillChangeHistoryHelper.deserializeBillInfo(history);
			for (Map.Entry<String,String> fieldEntry : maps.entrySet()){
				String key = fieldEntry.getKey();
				String value = fieldEntry.getValue();
				try{
					addRow.add(hisHeadFields.contains(value) ? history.get(key) : applyBill.get(key));
				}
				catch (Exception ignored){
					// A field the record or bill lacks keeps its column, empty.
					addRow.add(null);
				}
			}
			// Values are added in the same order as the fields registered on the TableValueSetter.
			vs.addRow(addRow.toArray());
		}
	}

	private void setModifyTabVisible(boolean visible) {
		this.getView().setVisible(visible, new String[] { getModifyTabName() });
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// The row index points into the modify-history entry, whose h_id and h_applyid identify
		// the version and its apply bill.
		String fieldName = evt.getFieldName();
		int rowIndex = evt.getRowIndex();
		DynamicObject rowData = getModel().getEntryEntity(getModifyEntryName()).get(rowIndex);
		FormShowParameter showParam;
		// The parameter type follows the current form, so the opened copy is again a base-data or
		// bill form.
		if(isBaseDatabill()) {
			showParam = new BaseShowParameter();
		} else {
			showParam = new BillShowParameter();
		}
		if(getClickVersion().equals(fieldName)) {
			((BillShowParameter)showParam).setPkId(getModel().getValue("id"));
			((BillShowParameter)showParam).setFormId(this.getModel().getDataEntityType().getName());
			((BillShowParameter)showParam).getOpenStyle().setShowType(ShowType.MainNewTabPage);
			((BillShowParameter)showParam).setCustomParam("openHistoryId",rowData.getLong("h_id"));
			((BillShowParameter)showParam).setEnableUserReentrant(true);
			((BillShowParameter)showParam).setStatus(OperationStatus.EDIT);
			// 如果是最后一条记录，把当前单据的当前状态的信息带过去
			if(rowIndex + 1 == getModel().getEntryEntity(getModifyEntryName()).size()) {
				((BillShowParameter)showParam).setCustomParam("bizBillInfo", getBizBillInfo());
			}
			this.getView().showForm(showParam);
		}else if(getClickApplyNo().equals(fieldName)) {
			((BillShowParameter)showParam).setFormId(getApplyBillEntity());
			((BillShowParameter)showParam).setPkId(rowData.getLong("h_applyid"));
			((BillShowParameter)showParam).getOpenStyle().setShowType(ShowType.MainNewTabPage);
			((BillShowParameter)showParam).setStatus(OperationStatus.EDIT);
			this.getView().showForm(showParam);
		}
	}
	
	/**
	 * Base-data forms are recognized by their BaseShowParameter, which also selects "status" over
	 * "billstatus".
	 */
	private boolean isBaseDatabill() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return formShowParameter instanceof BaseShowParameter;
    }

	protected abstract String getApplyBillEntity();

	protected abstract Map<String, String> getEntryNameAndEntryKey();

	/**
	 * The default empty map means no second-level entries are compared.
	 */
	protected Map<String,String> getSecondEntryNameAndEntryKey() {
        return new HashMap<>(16);
	}
	
	protected abstract String getModifyTabName();
	
	protected abstract String getModifyEntryName();
	
	protected abstract List<String> getShowFieldProp();

	protected abstract String getClickVersion();
	
	protected abstract String getClickApplyNo();

	protected abstract List<String> getHiddenButton();
	
	protected abstract LocaleString getFormTitle();

	protected abstract String getBizBillInfo();
	
	/**
	 * Subclasses may point to a different change-history entity. It is used for every history
	 * lookup here.
	 */
	protected String getHistoryEntity() {
		return "fcs_changehistory";
	}
}
