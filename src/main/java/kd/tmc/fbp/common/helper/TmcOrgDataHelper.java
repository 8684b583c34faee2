package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Org data of the current user.
 */
public class TmcOrgDataHelper {

    /**
     * The orgs on which the user holds the permission item under the app, each once, in the order
     * the permission rows (perm_userorg) are stored. Permissions are granted per app, so the
     * entity does not narrow them.
     */
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityId, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId)
                .and(new QFilter("app", "=", appId))
                .and(new QFilter("permitem", "=", permItemId));
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userorg", "org", filter.toArray())) {
            Long orgId = row.getLong("org");
            if (!orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }
}
