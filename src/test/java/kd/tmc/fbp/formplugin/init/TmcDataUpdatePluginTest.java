/*
 * Opens the data-update form, checks its 47 preloaded task rows, then runs exec on the selected
 * rows. Each selected row's class is loaded by name and its sync result is written back into that
 * row's fields; a class that cannot be loaded leaves the exception text as the row's result.
 */
package kd.tmc.fbp.formplugin.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;

public class TmcDataUpdatePluginTest {

    /** A service of the tests alone: proves that a loaded service's result reaches its row. */
    public static class CountingService implements ITmcSyncData {
        @Override
        public SyncDataResult syncData() {
            SyncDataResult result = new SyncDataResult();
            // Fixed epoch-based dates and counts let the test match them exactly on the row.
            result.setBeginDate(new Date(0L));
            result.setEndDate(new Date(1000L));
            result.setSuccessCount(3);
            result.setFailCount(1);
            result.setResult("done");
            return result;
        }
    }

    @Test
    public void execRunsSelectedRowsByClassName() {
        FormView view = FormHost.openForm("tmc_dataupdate");
        IDataModel model = view.getModel();
        assertEquals(47, model.getEntryEntity("entrys").size());
        assertEquals("利率数据升级", model.getValue("content", 0));
        assertEquals("kd.tmc.fbp.business.opservice.init.ReferRateUpdateService", model.getValue("class", 0));
        assertEquals("银团担保数据升级", model.getValue("content", 46));

        model.setValue("class", CountingService.class.getName(), 1);
        model.setValue("class", CountingService.class.getName(), 2);
        // Rows 0 and 1 run; row 2 also names the counting service but stays unselected, so its
        // empty end date shows that only selected rows run.
        view.selectRows("entrys", 0, 1);
        view.invokeOperation("exec");

        // Row 0 keeps its preloaded class, which cannot be found on the test classpath.
        assertEquals("java.lang.ClassNotFoundException: kd.tmc.fbp.business.opservice.init.ReferRateUpdateService", model.getValue("result", 0));
        assertEquals("done", model.getValue("result", 1));
        assertEquals(3, model.getValue("success", 1));
        assertEquals(1, model.getValue("fail", 1));
        assertEquals(new Date(1000L), model.getValue("enddate", 1));
        assertNull(model.getValue("enddate", 2));
    }
}
