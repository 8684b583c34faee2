/* Stand-in of the host platform (kd.bos): base-data visibility and exchange rates from the in-memory store. */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The base data of that entity created by one of the orgs. */
    public static QFilter getBaseDataFilter(String entityName, List<Long> useOrgIds, boolean flag) {
        return new QFilter("createorg", "in", useOrgIds);
    }

    /**
     * The rate from the source to the target currency in that table (entity bd_exrate): the latest row
     * effective on the date (null = today), else 1 / the inverse pair's rate; 1 for the same currency;
     * null when none is kept.
     */
    public static BigDecimal getExchangeRate(Long exchangeTableId, Long srcCurrencyId, Long targetCurrencyId,
            Date date) {
        if (srcCurrencyId != null && srcCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        Date day = date == null ? new Date() : date;
        DynamicObject direct = latest(exchangeTableId, srcCurrencyId, targetCurrencyId, day);
        if (direct != null) {
            return direct.getBigDecimal("excval");
        }
        DynamicObject inverse = latest(exchangeTableId, targetCurrencyId, srcCurrencyId, day);
        if (inverse != null && inverse.getBigDecimal("excval").signum() != 0) {
            return BigDecimal.ONE.divide(inverse.getBigDecimal("excval"), 10, RoundingMode.HALF_UP);
        }
        return null;
    }

    private static DynamicObject latest(Long tableId, Long from, Long to, Date day) {
        DynamicObject found = null;
        for (DynamicObject rate : DataStore.rows("bd_exrate")) {
            Date effect = rate.getDate("effectdate");
            if (rate.getLong("exctable") == value(tableId) && rate.getLong("orgcur") == value(from)
                    && rate.getLong("cur") == value(to) && (effect == null || !effect.after(day))
                    && (found == null || found.getDate("effectdate") == null
                        || effect != null && effect.after(found.getDate("effectdate")))) {
                found = rate;
            }
        }
        return found;
    }

    private static long value(Long id) {
        return id == null ? 0L : id;
    }
}
