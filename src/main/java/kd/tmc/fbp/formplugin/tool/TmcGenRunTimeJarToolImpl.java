/*
 * Packs compiled classes from a folder into a jar and reports how many it packed. volidate
 * requires both the source folder and the target file. execute lists the .class files sorted by
 * path, writes each one as a jar entry, and shows a localized message with the count and the
 * target.
 */
package kd.tmc.fbp.formplugin.tool;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * @Description 把类文件打成运行时 jar
 */
public class TmcGenRunTimeJarToolImpl implements ITmcToolExecute {

    @Override
    public void volidate(IFormView view, BeforeDoOperationEventArgs args) {
        TmcToolHelper.checkInputs(view, args, TmcToolHelper.PATH, TmcToolHelper.TARGET);
    }

    /**
     * Packs the .class files under the folder, by their paths below it, into the target jar file
     * and shows how many it packed.
     */
    @Override
    public void execute(IFormView view, AfterDoOperationEventArgs args) throws Exception {
        String folder = TmcToolHelper.getText(view, TmcToolHelper.PATH);
        String target = TmcToolHelper.getText(view, TmcToolHelper.TARGET);
        List<Path> classes = TmcToolHelper.listFiles(folder, ".class");
        Manifest manifest = new Manifest();
        // Only the manifest version is set; no main class or class path goes into the manifest.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Files.newOutputStream creates the target or truncates an existing one. The jar stream is
        // closed before the file stream, so the archive is finished before the file closes.
        try (OutputStream file = Files.newOutputStream(Paths.get(target));
             JarOutputStream jar = new JarOutputStream(file, manifest)) {
            for (Path clazz : classes) {
                // Entry names are folder-relative with '/' separators, so folder/kd/a/B.class is
                // stored as kd/a/B.class, matching its package path.
                jar.putNextEntry(new JarEntry(TmcToolHelper.relative(folder, clazz)));
                Files.copy(clazz, jar);
                jar.closeEntry();
            }
        }
        TmcToolHelper.setResult(view, String.format(ResManager.loadKDString("已将 %1$d 个类文件打包到 %2$s", "TmcGenRunTimeJarToolImpl_0", TmcToolHelper.PROJECT, new Object[0]), classes.size(), target));
    }
}
