package kd.tmc.fbp.common.helper;

import kd.bos.entity.EntityMetadataCache;

/**
 * Field names of the bills that carry the surety entry.
 */
public class SuretyHelper {

    /**
     * The field that plays logicalProp on the entity: "org" is the entity's main org field; other
     * logical props are unmapped (null).
     */
    public static String getBizPropName(String entityName, String logicalProp) {
        if ("org".equals(logicalProp)) {
            return EntityMetadataCache.getDataEntityType(entityName).getMainOrg();
        }
        return null;
    }
}
