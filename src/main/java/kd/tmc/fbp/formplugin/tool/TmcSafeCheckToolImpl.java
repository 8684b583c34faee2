package kd.tmc.fbp.formplugin.tool;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * @Description 安全检查：拼接变量值的 SQL
 */
public class TmcSafeCheckToolImpl implements ITmcToolExecute {

    private static final Pattern SQL = Pattern.compile(
            "(?i)^\\s*(select\\s.*\\sfrom|insert\\s+into|update\\s+\\w+\\s+set|delete\\s+from)\\s|\\swhere\\s");

    @Override
    public void volidate(IFormView view, BeforeDoOperationEventArgs args) {
        TmcToolHelper.checkInputs(view, args, TmcToolHelper.PATH);
    }

    /**
     * Lists, as "file:line", the SQL literals under the folder that are joined with '+' to a
     * variable or a call result instead of taking it as a parameter; constants (upper-case names)
     * and other literals do not count.
     */
    @Override
    public void execute(IFormView view, AfterDoOperationEventArgs args) throws Exception {
        String folder = TmcToolHelper.getText(view, TmcToolHelper.PATH);
        Set<String> found = new LinkedHashSet<>();
        for (Path file : TmcToolHelper.listFiles(folder, ".java")) {
            List<JavaSourceScanner.Token> tokens = JavaSourceScanner.scan(TmcToolHelper.read(file));
            for (int i = 0; i < tokens.size(); i++) {
                JavaSourceScanner.Token token = tokens.get(i);
                if (token.kind == JavaSourceScanner.STRING && SQL.matcher(token.text).find()
                        && (joined(tokens, i + 1, i + 2) || joined(tokens, i - 1, i - 2))) {
                    found.add(TmcToolHelper.relative(folder, file) + ":" + token.line);
                }
            }
        }
        TmcToolHelper.setResult(view, String.join("\n", found));
    }

    /** A '+' at plus with a variable or a call's closing bracket at operand. */
    private static boolean joined(List<JavaSourceScanner.Token> tokens, int plus, int operand) {
        if (Math.min(plus, operand) < 0 || Math.max(plus, operand) >= tokens.size() || !tokens.get(plus).is(JavaSourceScanner.SYMBOL, "+")) {
            return false;
        }
        JavaSourceScanner.Token value = tokens.get(operand);
        return value.kind == JavaSourceScanner.WORD && !value.text.matches("[A-Z0-9_]+") || value.is(JavaSourceScanner.SYMBOL, ")");
    }
}
