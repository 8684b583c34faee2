package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Org data of the current user.
 */
public class TmcOrgDataHelper {

    /**
     * The orgs on which the user holds the permission item under the app for the entity.
     */
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityId, String permItemId) {
        return PermissionServiceHelper.getPermOrgIds(userId, appId, entityId, permItemId);
    }
}
