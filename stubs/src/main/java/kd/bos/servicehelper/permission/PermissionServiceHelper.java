/* Stand-in of the host platform (kd.bos): the users' org permissions, kept as rows of perm_userorg. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /**
     * The orgs on which the user holds the permission item under the app, each once, in the order
     * the permission rows are stored. Permissions are granted per app, so the entity does not
     * narrow them.
     */
    public static List<Long> getPermOrgIds(long userId, String appId, String entityId, String permItemId) {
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
