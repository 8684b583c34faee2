package kd.tmc.fbp.formplugin.tool;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * The practical-tools form's fields as the tab handlers read and write them, and the files they work on.
 */
final class TmcToolHelper {

    static final String PROJECT = "tmc-fbp-formplugin";
    /** Input folder or .java file. */
    static final String PATH = "path";
    static final String RESOURCE_PROJECT = "project";
    static final String ENTITY = "entity";
    static final String BASE_FORM = "baseform";
    /** Output jar file or folder. */
    static final String TARGET = "target";
    static final String LOCK_NAME = "lockname";
    static final String RESULT = "result";

    private TmcToolHelper() {
    }

    /** The field's text, trimmed, "" when empty. */
    static String getText(IFormView view, String key) {
        Object value = view.getModel().getValue(key);
        return value == null ? "" : value.toString().trim();
    }

    static void setResult(IFormView view, String text) {
        view.getModel().setValue(RESULT, text);
    }

    /** Cancels the operation with a tip naming the first of these fields that is empty. */
    static void checkInputs(IFormView view, BeforeDoOperationEventArgs args, String... keys) {
        for (String key : keys) {
            if (getText(view, key).isEmpty()) {
                String caption = view.getModel().getProperty(key).getDisplayName().getLocaleValue();
                view.showTipNotification(String.format(ResManager.loadKDString("请填写%s。", "TmcToolHelper_0", PROJECT, new Object[0]), caption));
                args.setCancel(true);
                return;
            }
        }
    }

    /** The regular files under a folder whose names end with the suffix, in path order. */
    static List<Path> listFiles(String folder, String suffix) throws IOException {
        try (Stream<Path> paths = Files.walk(Paths.get(folder))) {
            return paths.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    /** The file's path below the folder, with '/' separators. */
    static String relative(String folder, Path file) {
        return Paths.get(folder).relativize(file).toString().replace('\\', '/');
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** The Java file's public class: its file name without ".java". */
    static String className(Path file) {
        String name = file.getFileName().toString();
        return name.substring(0, name.length() - ".java".length());
    }
}
