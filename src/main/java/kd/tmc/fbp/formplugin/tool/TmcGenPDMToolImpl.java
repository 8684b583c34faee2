/*
 * Builds CREATE TABLE statements from an entity's runtime metadata and puts them in the result
 * field. The entity field is checked before the operation runs. execute then loads the entity's
 * property collection and writes the header table, followed by one table for each entry property,
 * built from that entry's own item type. The same helper writes every table, so header and entry
 * tables share column naming and type mapping and differ only in their key columns and primary
 * key.
 */
package kd.tmc.fbp.formplugin.tool;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * @Description 生成实体的建表脚本
 */
public class TmcGenPDMToolImpl implements ITmcToolExecute {

    /**
     * Runs before the operation and cancels it with a tip when no entity is given, so execute can
     * rely on a non-empty entity name.
     */
    @Override
    public void volidate(IFormView view, BeforeDoOperationEventArgs args) {
        TmcToolHelper.checkInputs(view, args, TmcToolHelper.ENTITY);
    }

    /**
     * Shows a table script: t_<entity> keyed by fid, and t_<entity>_<entry> per entry keyed by
     * fentryid with the header's fid; one column f<field> per field, typed by the field's kind.
     */
    @Override
    public void execute(IFormView view, AfterDoOperationEventArgs args) throws Exception {
        String entity = TmcToolHelper.getText(view, TmcToolHelper.ENTITY);
        DataEntityPropertyCollection props = EntityMetadataCache.getDataEntityType(entity).getProperties();
        StringBuilder out = new StringBuilder();
        // The header's key is the fixed fid column. The entity's own "id" property is skipped in
        // table, so fid is not written twice.
        table(out, "t_" + entity, "fid BIGINT NOT NULL,\n", "fid", props);
        for (IDataEntityProperty prop : props) {
            if (prop instanceof EntryProp) {
                // Entry tables repeat fid next to fentryid, so each entry row carries its header's
                // id. For entity "ab" and entry "items" the table is t_ab_items.
                table(out, "t_" + entity + "_" + prop.getName(), "fentryid BIGINT NOT NULL,\n    fid BIGINT NOT NULL,\n",
                        "fentryid", ((EntryProp) prop).getItemType().getProperties());
            }
        }
        TmcToolHelper.setResult(view, out.toString());
    }

    /**
     * Appends one statement: the given key columns, then one column per property that is neither
     * an entry nor "id", then the primary key. Entries are skipped here because the caller writes
     * each one as its own table. Every property reaching the cast supplies its kind through
     * DynamicProperty.
     */
    private static void table(StringBuilder out, String table, String keys, String primaryKey, DataEntityPropertyCollection props) {
        out.append("CREATE TABLE ").append(table).append(" (\n    ").append(keys);
        for (IDataEntityProperty prop : props) {
            if (!(prop instanceof EntryProp) && !"id".equals(prop.getName())) {
                out.append("    f").append(prop.getName()).append(' ').append(columnType(((DynamicProperty) prop).getKind())).append(",\n");
            }
        }
        out.append("    PRIMARY KEY (").append(primaryKey).append(")\n);\n");
    }

    /**
     * "ref" shares BIGINT with "long", and any kind not listed falls to VARCHAR(255). A "decimal"
     * field named amount becomes "famount DECIMAL(23,10)".
     */
    private static String columnType(String kind) {
        switch (kind) {
            case "long":
            case "ref":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(23,10)";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "CHAR(1)";
            case "mltext":
                return "VARCHAR(510)";
            default:
                return "VARCHAR(255)";
        }
    }
}
