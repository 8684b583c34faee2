/*
 * Rewrites a Java source file's bare Chinese string literals as ResManager.loadKDString calls and
 * hands the rewritten text to the tool form. Before the operation runs, the path and
 * resource-project inputs are checked. Execute then reads the file and tokenizes it with
 * JavaSourceScanner. It finds the highest key number already in the file, then copies the source,
 * wrapping in place each literal that TmcLanguageScanToolImpl.isBareChinese accepts.
 */
package kd.tmc.fbp.formplugin.tool;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * @Description 多语言生成：把中文字符串包成 ResManager.loadKDString
 */
public class TmcGenLanguageToolImpl implements ITmcToolExecute {

    private static final String IMPORT = "import kd.bos.dataentity.resource.ResManager;";

    @Override
    public void volidate(IFormView view, BeforeDoOperationEventArgs args) {
        TmcToolHelper.checkInputs(view, args, TmcToolHelper.PATH, TmcToolHelper.RESOURCE_PROJECT);
    }

    /**
     * Shows the .java file's source with each bare Chinese literal wrapped in loadKDString, keys
     * "<Class>_<n>" numbered on from the file's highest one; ResManager is imported when missing.
     */
    @Override
    public void execute(IFormView view, AfterDoOperationEventArgs args) throws Exception {
        Path file = Paths.get(TmcToolHelper.getText(view, TmcToolHelper.PATH));
        String project = TmcToolHelper.getText(view, TmcToolHelper.RESOURCE_PROJECT);
        String className = TmcToolHelper.className(file);
        String src = TmcToolHelper.read(file);
        List<JavaSourceScanner.Token> tokens = JavaSourceScanner.scan(src);
        // Keys already present set the numbering. With Foo_3 and Foo_7 in the file, next becomes
        // 8; with none, it starts at 0. Only string tokens whose whole text is such a key count.
        Pattern keyPattern = Pattern.compile(Pattern.quote(className) + "_(\\d+)");
        int next = 0;
        for (JavaSourceScanner.Token token : tokens) {
            Matcher matcher = keyPattern.matcher(token.text);
            if (token.kind == JavaSourceScanner.STRING && matcher.matches()) {
                next = Math.max(next, Integer.parseInt(matcher.group(1)) + 1);
            }
        }
        StringBuilder out = new StringBuilder();
        // Marks how far the source has been copied into out, so the text between literals,
        // comments and white space included, is kept exactly.
        int copied = 0;
        for (JavaSourceScanner.Token token : tokens) {
            if (TmcLanguageScanToolImpl.isBareChinese(token)) {
                out.append(src, copied, token.start)
                        .append("ResManager.loadKDString(").append(src, token.start, token.end)
                        .append(", \"").append(className).append('_').append(next++)
                        .append("\", \"").append(project).append("\", new Object[0])");
                copied = token.end;
            }
        }
        out.append(src.substring(copied));
        // The import is added only when a literal was wrapped and the file lacks that exact line.
        if (copied > 0 && !src.contains(IMPORT)) {
            // Nothing is wrapped before the package statement, so its end is the same in both texts.
            int packageEnd = !tokens.get(0).is(JavaSourceScanner.WORD, "package") ? 0
                    : tokens.stream().filter(t -> t.is(JavaSourceScanner.SYMBOL, ";")).findFirst().get().end;
            out.insert(packageEnd, "\n\n" + IMPORT);
        }
        TmcToolHelper.setResult(view, out.toString());
    }
}
