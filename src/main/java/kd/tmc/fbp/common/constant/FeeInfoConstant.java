package kd.tmc.fbp.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.tmc.fbp.common.enums.ProductTypeEnum;

/**
 * Constants of the fee detail tab.
 */
public class FeeInfoConstant {

    /**
     * Bill entity → key of its head currency field, for the products whose total fee and general
     * fee rate are calculated.
     */
    public static final Map<String, String> formIdCurrencyKeyMap = new HashMap<>();

    static {
        ProductTypeEnum[] products = {ProductTypeEnum.LOANCONTRACT_BL_L, ProductTypeEnum.LOANCONTRACT_IC_L,
                ProductTypeEnum.LOANBILL, ProductTypeEnum.LOANBILL_B_L, ProductTypeEnum.LOANBILL_E_L,
                ProductTypeEnum.LOANBILL_BOND, ProductTypeEnum.LOANCONTRACT_BO, ProductTypeEnum.GM_LETTEROFGUARANTEE,
                ProductTypeEnum.GM_PLEDGEBILL, ProductTypeEnum.LC_FORFAIT, ProductTypeEnum.SCF_FIN_DEBTS,
                ProductTypeEnum.SCF_FIN_CREDIT, ProductTypeEnum.CFM_CREDITLIMIT,
                ProductTypeEnum.FL_LEASE_CONTRACT_BILL, ProductTypeEnum.GM_GUARANTEECONTRACT};
        for (ProductTypeEnum product : products) {
            formIdCurrencyKeyMap.put(product.getEntity(), "currency");
        }
    }
}
