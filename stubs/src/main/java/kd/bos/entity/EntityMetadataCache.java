/* Stand-in of the host platform (kd.bos): entity metadata by name, read from the form metadata files. */
package kd.bos.entity;

import kd.bos.host.FormMetadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        FormMetadata metadata = FormMetadata.get(entityName);
        return metadata == null ? null : metadata.getEntityType();
    }
}
