/*
 * Turns an entity's field names into Java string constants, either as a new constants class or by
 * rewriting one source file to use them. execute gathers the names of the header properties and of
 * each entry's properties into one ordered map from key to upper-case constant name. It derives
 * the class name from the entity id, then, by operation key, either prints the class or walks the
 * scanned tokens of the file named in the path field. A name found both in the header and in an
 * entry keeps its first position in the map.
 */
package kd.tmc.fbp.formplugin.tool;

import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

/**
 * @Description 生成实体的字段常量类，或把源文件中的字段标识换成常量
 */
public class TmcGenPropToolImpl implements ITmcToolExecute {

    @Override
    public void volidate(IFormView view, BeforeDoOperationEventArgs args) {
        TmcToolHelper.checkInputs(view, args, TmcToolHelper.ENTITY);
    }

    /**
     * Shows a constants class with one constant per header field, entry and entry field of the
     * entity; on propreplace, the .java file's source with each literal equal to one of those keys
     * replaced by its constant.
     */
    @Override
    public void execute(IFormView view, AfterDoOperationEventArgs args) throws Exception {
        String entity = TmcToolHelper.getText(view, TmcToolHelper.ENTITY);
        Map<String, String> constants = new LinkedHashMap<>();
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            // Locale.ROOT keeps upper-casing independent of the server locale, so "bizdate" always
            // becomes BIZDATE.
            constants.put(prop.getName(), prop.getName().toUpperCase(Locale.ROOT));
            if (prop instanceof EntryProp) {
                for (IDataEntityProperty field : ((EntryProp) prop).getItemType().getProperties()) {
                    constants.put(field.getName(), field.getName().toUpperCase(Locale.ROOT));
                }
            }
        }
        StringBuilder className = new StringBuilder();
        // Each underscore-separated part gets a capital first letter, so "tmc_fbp_bill" becomes
        // TmcFbpBill and then TmcFbpBillProp. Every part must be non-empty for substring(0, 1).
        for (String part : entity.split("_")) {
            className.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        className.append("Prop");
        StringBuilder out = new StringBuilder();
        // The operation key alone picks the mode; any key other than propreplace prints the class.
        if ("propreplace".equals(((AbstractOperate) args.getSource()).getOperateKey())) {
            String src = TmcToolHelper.read(Paths.get(TmcToolHelper.getText(view, TmcToolHelper.PATH)));
            // copied marks how far src has already gone into out. Text between matches is copied
            // verbatim, and each matching literal's span from token.start to token.end becomes
            // ClassName.CONSTANT.
            int copied = 0;
            for (JavaSourceScanner.Token token : JavaSourceScanner.scan(src)) {
                if (token.kind == JavaSourceScanner.STRING && constants.containsKey(token.text)) {
                    out.append(src, copied, token.start).append(className).append('.').append(constants.get(token.text));
                    copied = token.end;
                }
            }
            // Writes the source after the last replacement, or the whole source when no literal
            // matched.
            out.append(src.substring(copied));
        } else {
            out.append("public class ").append(className).append(" {\n\n");
            // Emits the constants in map order, one line each, for example public static final
            // String BIZDATE = "bizdate";.
            constants.forEach((key, name) -> out.append("    public static final String ").append(name)
                    .append(" = \"").append(key).append("\";\n"));
            out.append("}\n");
        }
        TmcToolHelper.setResult(view, out.toString());
    }
}
