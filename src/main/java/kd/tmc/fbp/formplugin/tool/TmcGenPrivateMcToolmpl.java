package kd.tmc.fbp.formplugin.tool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * @Description 生成私有部署清单
 */
public class TmcGenPrivateMcToolmpl implements ITmcToolExecute {

    @Override
    public void volidate(IFormView view, BeforeDoOperationEventArgs args) {
        TmcToolHelper.checkInputs(view, args, TmcToolHelper.PATH);
    }

    /**
     * Shows one line per .jar file under the folder: its path below the folder, its size in bytes
     * and its SHA-256 in hex, tab-separated.
     */
    @Override
    public void execute(IFormView view, AfterDoOperationEventArgs args) throws Exception {
        String folder = TmcToolHelper.getText(view, TmcToolHelper.PATH);
        List<String> lines = new ArrayList<>();
        for (Path jar : TmcToolHelper.listFiles(folder, ".jar")) {
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar))) {
                sha.append(String.format("%02x", b));
            }
            lines.add(TmcToolHelper.relative(folder, jar) + "\t" + Files.size(jar) + "\t" + sha);
        }
        TmcToolHelper.setResult(view, String.join("\n", lines));
    }
}
