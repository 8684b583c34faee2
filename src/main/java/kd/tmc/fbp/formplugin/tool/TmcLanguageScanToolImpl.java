package kd.tmc.fbp.formplugin.tool;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * @Description 多语言扫描：列出未经 ResManager 的中文字符串
 */
public class TmcLanguageScanToolImpl implements ITmcToolExecute {

    @Override
    public void volidate(IFormView view, BeforeDoOperationEventArgs args) {
        TmcToolHelper.checkInputs(view, args, TmcToolHelper.PATH);
    }

    /**
     * Lists, as "file:line literal", the string literals holding Chinese text in the .java files
     * under the folder that are neither the text of a ResManager call nor inside a log call.
     */
    @Override
    public void execute(IFormView view, AfterDoOperationEventArgs args) throws Exception {
        String folder = TmcToolHelper.getText(view, TmcToolHelper.PATH);
        List<String> found = new ArrayList<>();
        for (Path file : TmcToolHelper.listFiles(folder, ".java")) {
            for (JavaSourceScanner.Token token : JavaSourceScanner.scan(TmcToolHelper.read(file))) {
                if (isBareChinese(token)) {
                    found.add(TmcToolHelper.relative(folder, file) + ":" + token.line + " \"" + token.text + "\"");
                }
            }
        }
        TmcToolHelper.setResult(view, String.join("\n", found));
    }

    /** A Chinese string literal that no ResManager call and no log call holds. */
    static boolean isBareChinese(JavaSourceScanner.Token token) {
        return token.kind == JavaSourceScanner.STRING && token.hasChinese() && !token.isResText() && !token.inLog;
    }
}
