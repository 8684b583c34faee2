package kd.tmc.fbp.common.property;

import java.util.Arrays;
import java.util.List;

/**
 * Fields and form lists of the fee detail entry.
 */
public class FeeDetailEntryProp {

    /**
     * Bill forms whose fee entry has the fee number (feenumber) and the rate into the head currency
     * (excrate): the forms whose total fee is summed through that rate.
     */
    public static final List<String> FEENUMER_LIST = Arrays.asList("cfm_loancontract_bl_l",
            "cfm_loancontract_ic_l", "cfm_loanbill", "cfm_loanbill_b_l", "cfm_loanbill_e_l", "cfm_loanbill_bond",
            "cfm_loancontract_bo", "gm_letterofguarantee", "gm_pledgebill", "lc_forfait", "scf_fin_debts",
            "scf_fin_credit", "cfm_creditlimit", "fl_leasecontractbill", "gm_guaranteecontract");

    /**
     * Forms whose fee bills are bdim_feebill.
     */
    public static final List<String> BDIM_FEE_FORMID = Arrays.asList("cfm_loanbill_bond");
}
