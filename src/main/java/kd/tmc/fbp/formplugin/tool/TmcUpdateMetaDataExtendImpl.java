/*
 * Makes a form's metadata extend another bill form and lists what the form gains. execute maps the
 * base form field through a helper to a bill form id, loads both runtime entity types and reads
 * the form's metadata JSON from the class path. It sets "extends" and writes the result
 * pretty-printed into the target folder. The inherited list compares top-level property names
 * only.
 */
package kd.tmc.fbp.formplugin.tool;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;

/**
 * @Description 让表单元数据继承另一表单
 */
public class TmcUpdateMetaDataExtendImpl implements ITmcToolExecute {

    @Override
    public void volidate(IFormView view, BeforeDoOperationEventArgs args) {
        // All three fields must be filled before execute runs.
        TmcToolHelper.checkInputs(view, args, TmcToolHelper.ENTITY, TmcToolHelper.BASE_FORM, TmcToolHelper.TARGET);
    }

    /**
     * Writes the form's metadata file with "extends" set to the base bill form of the given base
     * form into the target folder, and shows the fields the form now inherits: the base's fields
     * and entries that the form does not have itself.
     */
    @Override
    public void execute(IFormView view, AfterDoOperationEventArgs args) throws Exception {
        String formId = TmcToolHelper.getText(view, TmcToolHelper.ENTITY);
        // The base form value is not used as given. Its bill form id, obtained from
        // TmcBusinessBaseHelper, is what gets looked up and written into extends.
        String baseFormId = TmcBusinessBaseHelper.getBillFormId(TmcToolHelper.getText(view, TmcToolHelper.BASE_FORM));
        MainEntityType formType = EntityMetadataCache.getDataEntityType(formId);
        MainEntityType baseType = EntityMetadataCache.getDataEntityType(baseFormId);
        // When a type is missing, the message names the form's own id if its type is missing, and
        // the base id otherwise.
        if (formType == null || baseType == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("表单%s没有布局。", "TmcUpdateMetaDataExtendImpl_1",
                    TmcToolHelper.PROJECT, new Object[0]), formType == null ? formId : baseFormId));
        }
        JSONObject json;
        // The metadata comes from metadata/<formId>.json on the class path. A missing resource
        // makes the Scanner constructor throw instead of showing a tip.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("metadata/" + formId + ".json");
             Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole stream as one token. OrderedField
            // keeps the keys in file order when the JSON is written back.
            json = JSON.parseObject(scanner.useDelimiter("\\A").next(), Feature.OrderedField);
        }
        // put replaces any "extends" value already in the file.
        json.put("extends", baseFormId);
        // createDirectories creates the folder and any missing parents, and does nothing if it
        // already exists. An existing <formId>.json in it is overwritten.
        Path file = Files.createDirectories(Paths.get(TmcToolHelper.getText(view, TmcToolHelper.TARGET))).resolve(formId + ".json");
        Files.write(file, JSON.toJSONString(json, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
        DataEntityPropertyCollection own = formType.getProperties();
        List<String> inherited = new ArrayList<>();
        for (IDataEntityProperty prop : baseType.getProperties()) {
            // A base holding billno and entry, against a form holding billno, lists only "entry".
            // Fields inside an entry are not listed on their own.
            if (!own.containsKey(prop.getName())) {
                inherited.add(prop.getName());
            }
        }
        // The first result line is the path of the written file; the second lists the inherited
        // names.
        TmcToolHelper.setResult(view, file + "\n" + String.format(ResManager.loadKDString("继承字段：%s", "TmcUpdateMetaDataExtendImpl_0", TmcToolHelper.PROJECT, new Object[0]), String.join(", ", inherited)));
    }
}
