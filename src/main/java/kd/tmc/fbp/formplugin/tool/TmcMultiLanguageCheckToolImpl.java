/*
 * Checks resource-string calls in the .java files under a folder against naming and project rules,
 * and lists each problem with its file and line. For each file, the class name comes from the file
 * name and the token list is scanned as a sliding window. The window wants a token recognized as
 * resource text, the key literal two tokens later and the project literal four tokens later. The
 * key-to-text map is shared across all files, which are visited in sorted path order, so a key
 * reused in another file with different text is reported too.
 */
package kd.tmc.fbp.formplugin.tool;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * @Description 多语言检查：资源标识与资源项目
 */
public class TmcMultiLanguageCheckToolImpl implements ITmcToolExecute {

    @Override
    public void volidate(IFormView view, BeforeDoOperationEventArgs args) {
        TmcToolHelper.checkInputs(view, args, TmcToolHelper.PATH, TmcToolHelper.RESOURCE_PROJECT);
    }

    /**
     * For each loadKDString/loadResFormat call with literal text, key and project under the folder,
     * reports a key not starting with "<Class>_", a project other than the given one, and a key
     * used again with another text.
     */
    @Override
    public void execute(IFormView view, AfterDoOperationEventArgs args) throws Exception {
        String folder = TmcToolHelper.getText(view, TmcToolHelper.PATH);
        String project = TmcToolHelper.getText(view, TmcToolHelper.RESOURCE_PROJECT);
        Map<String, String> textByKey = new HashMap<>();
        List<String> found = new ArrayList<>();
        for (Path file : TmcToolHelper.listFiles(folder, ".java")) {
            String className = TmcToolHelper.className(file);
            List<JavaSourceScanner.Token> tokens = JavaSourceScanner.scan(TmcToolHelper.read(file));
            // The window i..i+4 must fit in the list. Tokens i+1 and i+3 are not inspected.
            for (int i = 0; i + 4 < tokens.size(); i++) {
                JavaSourceScanner.Token text = tokens.get(i);
                JavaSourceScanner.Token key = tokens.get(i + 2);
                JavaSourceScanner.Token resProject = tokens.get(i + 4);
                // key and project must be string tokens whose arg values are 1 and 2 respectively;
                // any other shape is skipped without a report.
                if (!text.isResText() || key.kind != JavaSourceScanner.STRING || key.arg != 1
                        || resProject.kind != JavaSourceScanner.STRING || resProject.arg != 2) {
                    continue;
                }
                String at = TmcToolHelper.relative(folder, file) + ":" + text.line + " ";
                // In FooPlugin.java, key "FooPlugin_0" passes, while "Bar_0" and "FooPlugin0" are
                // reported.
                if (!key.text.startsWith(className + "_")) {
                    found.add(at + String.format(ResManager.loadKDString("标识 %1$s 不以 %2$s_ 开头", "TmcMultiLanguageCheckToolImpl_0", TmcToolHelper.PROJECT, new Object[0]), key.text, className));
                }
                // The project must equal the trimmed field value exactly, case included.
                if (!resProject.text.equals(project)) {
                    found.add(at + String.format(ResManager.loadKDString("资源项目为 %s", "TmcMultiLanguageCheckToolImpl_1", TmcToolHelper.PROJECT, new Object[0]), resProject.text));
                }
                // putIfAbsent keeps the first text seen for a key, so each later differing use is
                // reported against that first text. Repeating a key with the same text is not
                // reported.
                String earlier = textByKey.putIfAbsent(key.text, text.text);
                if (earlier != null && !earlier.equals(text.text)) {
                    found.add(at + String.format(ResManager.loadKDString("标识 %1$s 已用于另一文本“%2$s”", "TmcMultiLanguageCheckToolImpl_2", TmcToolHelper.PROJECT, new Object[0]), key.text, earlier));
                }
            }
        }
        TmcToolHelper.setResult(view, String.join("\n", found));
    }
}
