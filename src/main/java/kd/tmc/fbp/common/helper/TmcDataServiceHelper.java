/*
 * Wraps the platform's query and business-data services for loading and probing records by pk or
 * by filters. The pk overloads build a one-clause id filter and hand it to the filter overloads.
 * The whole-record overloads build their select list from the entity's cached metadata.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Loading and probing stored records through the platform's data services.
 */
public class TmcDataServiceHelper {

    /**
     * True when a record of the entity has that id, checked through the query service without
     * loading the record.
     */
    public static boolean exists(Object pk, String entityName) {
        return QueryServiceHelper.exists(entityName, idFilter(pk));
    }

    /**
     * The first record that matches, with the selected properties; null when none.
     */
    public static DynamicObject loadSingle(String entityName, String selectProps, QFilter[] filters) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(entityName, selectProps, filters);
        // Extra matches are loaded and then dropped, so the result follows the order of the loaded
        // array.
        return objs == null || objs.length == 0 ? null : objs[0];
    }

    /**
     * The whole record with that pk, entries included; null when none.
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, allProps(entityName), idFilter(pk));
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, allProps(entityName), filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProps, QFilter[] filters) {
        // The map's values are read through an iterator, so when several records match, the one
        // returned is whichever the map yields first. An empty map gives null.
        Iterator<DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(entityName, selectProps, filters).values().iterator();
        return objs.hasNext() ? objs.next() : null;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProps) {
        return loadSingleFromCache(entityName, selectProps, idFilter(pk));
    }

    public static DynamicObject[] load(String entityName, String selectProps, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProps, filters);
    }

    private static QFilter[] idFilter(Object pk) {
        return new QFilter[]{new QFilter("id", "=", pk)};
    }

    private static String allProps(String entityName) {
        List<String> names = new ArrayList<>();
        // Names every property the cached entity type lists, so the load selects all of them.
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            names.add(prop.getName());
        }
        return String.join(",", names);
    }
}
