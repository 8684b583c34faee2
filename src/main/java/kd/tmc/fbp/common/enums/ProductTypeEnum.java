package kd.tmc.fbp.common.enums;

/**
 * Product types that carry fee detail: the product's id (the fee bill entry's producttype and the
 * fee scheme's tradetype), its code in the fee row's feeproducttype, its bill form id and the
 * entity that form belongs to.
 */
public enum ProductTypeEnum {

    LOANCONTRACT_BL_L("1", "loancontract_bl_l", "cfm_loancontract_bl_l", "cfm_loancontractbill"),
    LOANCONTRACT_IC_L("2", "loancontract_ic_l", "cfm_loancontract_ic_l", "cfm_loancontractbill"),
    LOANBILL("3", "loanbill", "cfm_loanbill", "cfm_loanbill"),
    LOANBILL_B_L("4", "loanbill_b_l", "cfm_loanbill_b_l", "cfm_loanbill"),
    LOANBILL_E_L("5", "loanbill_e_l", "cfm_loanbill_e_l", "cfm_loanbill"),
    LOANBILL_BOND("6", "loanbill_bond", "cfm_loanbill_bond", "cfm_loanbill"),
    LOANCONTRACT_BO("7", "loancontract_bo", "cfm_loancontract_bo", "cfm_loancontract_bo"),
    GM_LETTEROFGUARANTEE("8", "gm_letterofguarantee", "gm_letterofguarantee", "gm_letterofguarantee"),
    GM_PLEDGEBILL("9", "gm_pledgebill", "gm_pledgebill", "gm_pledgebill"),
    LC_FORFAIT("10", "lc_forfait", "lc_forfait", "lc_forfait"),
    SCF_FIN_DEBTS("11", "scf_fin_debts", "scf_fin_debts", "scf_fin_debts"),
    SCF_FIN_CREDIT("12", "scf_fin_credit", "scf_fin_credit", "scf_fin_credit"),
    CFM_CREDITLIMIT("13", "cfm_creditlimit", "cfm_creditlimit", "cfm_creditlimit"),
    FL_LEASE_CONTRACT_BILL("14", "fl_lease_contract_bill", "fl_leasecontractbill", "fl_leasecontractbill"),
    GM_GUARANTEECONTRACT("15", "gm_guaranteecontract", "gm_guaranteecontract", "gm_guaranteecontract"),
    LC_LETTER("16", "lc_letter", "lc_lettercredit", "lc_lettercredit"),
    LC_ARRIVAL("17", "lc_arrival", "lc_arrival", "lc_arrival"),
    LC_PRESENT("18", "lc_present", "lc_present", "lc_present"),
    LC_CHANGE("19", "lc_change", "lc_lettercredit_change", "lc_lettercredit_change"),
    LC_APPLY("20", "lc_apply", "lc_bizapply", "lc_bizapply");

    private final String id;
    private final String value;
    private final String formId;
    private final String entity;

    ProductTypeEnum(String id, String value, String formId, String entity) {
        this.id = id;
        this.value = value;
        this.formId = formId;
        this.entity = entity;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getFormId() {
        return formId;
    }

    public String getEntity() {
        return entity;
    }

    /**
     * The product whose bill form is formId, or null when no product has that form.
     */
    public static ProductTypeEnum getEnumByFormId(String formId) {
        for (ProductTypeEnum productType : values()) {
            if (productType.formId.equals(formId)) {
                return productType;
            }
        }
        return null;
    }
}
