package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * The guarantee contract entry (entry_gcontract) of business bills.
 */
public class GuaranteeEntryHelper {

    /**
     * Marks each guarantee row whose contract's guarantee variety is a credit guarantee
     * (gcreditguarantee), for bills that have the entry.
     */
    public static void setCreditGuarantee(IDataModel model) {
        if (model.getProperty("entry_gcontract") == null) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity("entry_gcontract");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject gContract = rows.get(i).getDynamicObject("gcontract");
            DynamicObject variety = gContract == null ? null : gContract.getDynamicObject("guaranteevarieties");
            if (variety != null) {
                DynamicObject guaranteeVar = TmcDataServiceHelper.loadSingleFromCache(variety.getPkValue(),
                        "gm_guaranteevarieties", "id,creditguarantee");
                model.setValue("gcreditguarantee", guaranteeVar.getBoolean("creditguarantee"), i);
            }
        }
    }
}
