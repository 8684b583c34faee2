/*
 * Runs push-to-pay and push-to-receipt operations on a bill form and a list of the test entity,
 * with PushPlugin overriding the four validation hooks of AbstractPush2PayRecPlugIn. A static
 * switch, set to true in setUp, makes every hook report a message or none, so the same views are
 * driven first failing and then passing. Errors pile up on each view across calls.
 */
package kd.tmc.fbp.formplugin.common.push2payrec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.FormMetadata;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class Push2PayRecTest {

    public static class PushPlugin extends AbstractPush2PayRecPlugIn {
        static boolean fail;
        public String formPagePush2PayForwardValid(DynamicObject info) { return fail ? "pay " + info.getString("billno") : null; }
        /**
         * When passing, this hook returns an empty string while the pay hook returns null; the
         * test expects both to count as no error.
         */
        public String formPagePush2RecForwardValid(DynamicObject info) { return fail ? "rec " + info.getString("billno") : ""; }
        public List<String> listPagePush2PayForwardValid(List<Object> pks, String entity) { return msgs("pay", pks, entity); }
        public List<String> listPagePush2RecForwardValid(List<Object> pks, String entity) { return msgs("rec", pks, entity); }
        private static List<String> msgs(String to, List<Object> pks, String entity) {
            // The filter ignores the key, so either every selected key yields a line "direction
            // entity pk" or none does; two rows give two lines, which the list view joins with a
            // newline into one error.
            return pks.stream().filter(pk -> fail).map(pk -> to + " " + entity + " " + pk).collect(Collectors.toList());
        }
    }

    private DynamicObject b1, b2;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormMetadata.clearCache();
        PushPlugin.fail = true;
        b1 = DataStore.add("tst_pushbill", "billno", "B1");
        b2 = DataStore.add("tst_pushbill", "billno", "B2");
    }

    /** P1; pushrec is typed "PUSH" to "CAS_RecBill": case does not matter. */
    @Test
    void pushToPayOrRecBillRunsValidations() {
        BillView v = FormHost.openBill("tst_pushbill", b1.getPkValue());
        assertFalse(v.invokeOperation("pushpay").isSuccess());
        assertFalse(v.invokeOperation("pushrec").isSuccess());
        assertEquals(Arrays.asList("pay B1", "rec B1"), v.getErrors());

        ListView l = FormHost.openList("tst_pushbill");
        l.setSelectedRows(new ListSelectedRow(b1.getPkValue()), new ListSelectedRow(b2.getPkValue()));
        assertFalse(l.invokeOperation("pushrec").isSuccess());
        assertEquals("rec tst_pushbill " + b1.getPkValue() + "\nrec tst_pushbill " + b2.getPkValue(), l.getErrors().get(0));

        PushPlugin.fail = false;
        assertTrue(v.invokeOperation("pushpay").isSuccess() && v.invokeOperation("pushrec").isSuccess());
        assertTrue(l.invokeOperation("pushpay").isSuccess());
        // The bill view still holds its two earlier errors and the list its one, so 2 + 1 - 1 = 2
        // shows the passing runs added nothing.
        assertEquals(2, v.getErrors().size() + l.getErrors().size() - 1);
    }

    /** Only push operations with parameters to the two bills are checked, and not when the key ends in _nofrdcheck. */
    @Test
    void otherOperationsAreNotChecked() {
        BillView v = FormHost.openBill("tst_pushbill", b1.getPkValue());
        // Each key either carries the skip suffix, has no push parameters, targets another bill or
        // is not a push; fail is still true, so any check that ran would make the call fail.
        for (String op : new String[] {"pushpay_nofrdcheck", "pushnoparam", "pushar", "save"}) {
            assertTrue(v.invokeOperation(op).isSuccess(), op);
        }
        assertTrue(v.getErrors().isEmpty());
    }
}
