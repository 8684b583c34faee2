/*
 * Drives the practical-tool form through FormHost, one tab per test. run opens the form, selects a
 * tab, writes field values into the model and invokes an operation; result then reads the text the
 * handler leaves in the result field. Validation prompts appear as tips, and handler failures
 * appear as errors prefixed with "tab:". Inputs are written to a per-test temp directory, and copy
 * brings in real plugin sources so the scans also run on shipped code. Several tests read src/main
 * and target/classes by relative path, so they need the module root as working directory and
 * compiled classes present.
 */
package kd.tmc.fbp.formplugin.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.FormHost;
import kd.bos.host.FormMetadata;
import kd.bos.mvc.form.FormView;

public class TmcPracticalToolTest {

    private static final String SRC = "src/main/java/kd/tmc/fbp/formplugin/";

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() {
        // Form metadata is cached statically; clearing it stops one test's loaded layout from
        // leaking into the next.
        FormMetadata.clearCache();
    }

    /** Opens the tool form, selects the page, fills field/value pairs and invokes the operation. */
    private static FormView run(String page, String op, String... values) {
        // The nohandlertab page exists only on the test form, so that name switches which form is
        // opened. values must come in field/value pairs, or values[i + 1] throws.
        FormView view = FormHost.openForm(page.equals("nohandlertab") ? "tmc_practicaltool_test" : "tmc_practicaltool");
        view.selectTab("tab", page);
        for (int i = 0; i < values.length; i += 2) {
            view.getModel().setValue(values[i], values[i + 1]);
        }
        view.invokeOperation(op);
        return view;
    }

    private static String result(FormView view) {
        return (String) view.getModel().getValue("result");
    }

    /**
     * Creates parent directories first, so nested names such as lib/a.jar work.
     */
    private Path write(String name, String text) throws Exception {
        Path file = tmp.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Copies a plugin source from SRC to the top of the temp directory, dropping its package
     * folders.
     */
    private String copy(String source) throws Exception {
        return Files.copy(Paths.get(SRC + source), tmp.resolve(Paths.get(source).getFileName())).toString();
    }

    @Test
    void t1OperationsGoToTheCurrentTabAndImportOpensTheImportPage() {
        // Both execute and download on safecheck with no path give the same fill-in tip, and the
        // result stays empty. importoperation opens the modal import start page with the log bill
        // form and WriteOperationLogImpl as its import plugin.
        FormView view = run("safecheck", "execute");
        view.invokeOperation("download");
        assertEquals(Arrays.asList("请填写文件夹或文件。", "请填写文件夹或文件。"), view.getTips());
        assertEquals("", result(view));
        view.invokeOperation("importoperation");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bos_importstart", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("kdtest_pelog", shown.getCustomParams().get("BillFormId"));
        assertEquals(WriteOperationLogImpl.class.getName(), shown.getCustomParams().get("ImportPlugin"));
    }

    @Test
    void t2LanguageScanListsBareChineseLiterals() throws Exception {
        copy("common/TmcTradeFilterPlugin.java");
        write("A.java", "class A {\n    String a = \"中文\", b = ResManager.loadKDString(\"好\", \"A_0\", \"p\");\n"
                + "    void f() { log.info(\"日志\" + \"中\"); } // \"注释\"\n}\n");
        assertEquals("A.java:2 \"中文\"", result(run("multilanguagechecktap", "execute", "path", tmp.toString())));
    }

    @Test
    void t3McListsJarsWithSizeAndSha256() throws Exception {
        // Each jar line is its path relative to the scanned folder, its byte size (3 for "abc")
        // and its SHA-256 hex digest, separated by tabs.
        write("lib/a.jar", "abc");
        assertEquals("lib/a.jar\t3\tba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                result(run("mcmaketab", "execute", "path", tmp.toString())));
    }

    @Test
    void t4RuntimeJarPacksTheClasses() throws Exception {
        // The class files in the tool package are counted directly, and the jar must hold exactly
        // that many .class entries, so a skipped or duplicated class fails the test.
        String classes = "target/classes/kd/tmc/fbp/formplugin/tool";
        String jar = tmp.resolve("rt.jar").toString();
        FormView view = run("runtimetab", "execute", "path", classes, "target", jar);
        long count;
        try (Stream<Path> files = Files.list(Paths.get(classes))) {
            count = files.filter(p -> p.toString().endsWith(".class")).count();
        }
        assertTrue(result(view).startsWith("已将 " + count + " 个类文件"));
        try (JarFile file = new JarFile(jar)) {
            assertNotNull(file.getEntry("TmcLockToolImpl.class"));
            assertEquals(count, file.stream().filter(e -> e.getName().endsWith(".class")).count());
        }
    }

    @Test
    void t5PropGeneratesConstantsAndReplacesKeys() {
        // Constants are named in upper case after the entity's fields, in a class named from the
        // entity. propreplace rewrites the string keys in the given source to those constants.
        String prop = result(run("proptab", "execute", "entity", "tmc_dataupdate"));
        assertTrue(prop.startsWith("public class TmcDataupdateProp {\n\n    public static final String ID = \"id\";\n"
                + "    public static final String ENTRYS = \"entrys\";\n    public static final String CONTENT = \"content\";\n"), prop);
        String replaced = result(run("proptab", "propreplace", "entity", "tmc_dataupdate",
                "path", SRC + "init/TmcDataUpdatePlugin.java"));
        assertTrue(replaced.contains("setValue(TmcDataupdateProp.CONTENT,service[0],index);"), replaced);
        assertTrue(replaced.contains("createNewEntryRow(TmcDataupdateProp.ENTRYS);"), replaced);
    }

    @Test
    void t6GenLanguageWrapsBareLiterals() throws Exception {
        // The new key continues from the highest existing one (B_4 gives B_5) and takes the
        // project field as its resource project. The ResManager import is inserted after the
        // package line, and the already-wrapped literal is left alone.
        Path file = write("B.java", "package x;\n\nclass B {\n    String a = \"甲\";\n"
                + "    String b = ResManager.loadKDString(\"乙\", \"B_4\", \"p\");\n}\n");
        assertEquals("package x;\n\nimport kd.bos.dataentity.resource.ResManager;\n\nclass B {\n"
                + "    String a = ResManager.loadKDString(\"甲\", \"B_5\", \"q\", new Object[0]);\n"
                + "    String b = ResManager.loadKDString(\"乙\", \"B_4\", \"p\");\n}\n",
                result(run("multilanguagegentap", "execute", "path", file.toString(), "project", "q")));
    }

    @Test
    void t7PdmScriptCreatesTheTables() throws Exception {
        String script = result(run("pdmgentap", "execute", "entity", "tmc_dataupdate"));
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:tooltest")) {
            // The script is split on ";\n" and run in H2. The insert and select then confirm the
            // generated entry columns and main table really exist.
            for (String sql : script.split(";\n")) {
                conn.createStatement().execute(sql);
            }
            conn.createStatement().execute("insert into t_tmc_dataupdate_entrys (fentryid, fid, fcontent, fbegindate,"
                    + " fsuccess) values (1, 2, 'x', current_timestamp, 3)");
            conn.createStatement().execute("select fid from t_tmc_dataupdate");
        }
    }

    @Test
    void t8MultiLanguageCheckReportsKeysAndProjects() {
        String found = result(run("generallanguagechecktap", "execute", "path", SRC, "project", "tmc-fbp-formplugin"));
        String at = "common/feedetail/AbstractBizBillFeeTabEdit.java:";
        // The \1 backreference forces both messages onto the same source line, so the key-prefix
        // and resource-project findings must point at the same call.
        assertTrue(found.matches("(?s).*" + at + "(\\d+) 标识 ContractRateAdjustTabEdit_01 不以 AbstractBizBillFeeTabEdit_ 开头\n"
                + at + "\\1 资源项目为 tmc-cfm-formplugin\n.*"), found);
    }

    @Test
    void t9MetadataExtendsTheBaseBillForm() throws Exception {
        // The written JSON must extend tmc_practicaltool and carry the entrys entry. An unknown
        // base form must fail with an error before anything is written, so the other directory is
        // never created.
        String found = result(run("metadataextends", "execute", "entity", "tmc_dataupdate",
                "baseform", "tmc_practicaltool_test", "target", tmp.toString()));
        JSONObject json = JSON.parseObject(new String(Files.readAllBytes(tmp.resolve("tmc_dataupdate.json")), StandardCharsets.UTF_8));
        assertEquals("tmc_practicaltool", json.getString("extends"));
        assertNotNull(json.getJSONObject("entries").getJSONObject("entrys"));
        assertTrue(found.endsWith("继承字段：path, project, entity, baseform, target, lockname, result"), found);
        Path other = tmp.resolve("other");
        FormView view = run("metadataextends", "execute", "entity", "tmc_dataupdate", "baseform", "no_such_form", "target", other.toString());
        assertEquals(Arrays.asList("tab:An error is occurred  表单no_such_form没有布局。"), view.getErrors());
        assertTrue(Files.notExists(other));
    }

    @Test
    void t10SafeCheckFindsJoinedValues() throws Exception {
        copy("common/TmcFilterContainerPlugin.java");
        write("Dao.java", "class Dao {\n    void q(String no) {\n        DB.query(\"select fid from t where fno = ?\", no);\n"
                + "        DB.query(\"select fid from t where fno = '\" + no + \"'\");\n        String s = \" where fid in \" + IN;\n    }\n}\n");
        assertEquals("Dao.java:4", result(run("safecheck", "execute", "path", tmp.toString())));
    }

    @Test
    void t11LockFailsFromAnotherThreadWhileHeld() {
        // A lock held by the form's thread must be refused to another thread, and then released
        // successfully.
        assertEquals("加锁 demo：成功\n另一线程加锁 demo：失败\n释放锁 demo：成功", result(run("locktest", "execute", "lockname", "demo")));
    }

    @Test
    void t12WriteOperationLogTabRunsNothing() {
        FormView view = run("writeoperationlog", "execute");
        assertTrue(view.getTips().isEmpty() && view.getErrors().isEmpty());
        assertEquals("", result(view));
    }

    @Test
    void tabWithoutHandlerOnlyLogsItsFailures() {
        // A tab with no handler produces no tip or error, and download still reports success.
        FormView view = run("nohandlertab", "execute", "path", "x");
        assertTrue(view.getTips().isEmpty() && view.getErrors().isEmpty());
        assertTrue(view.invokeOperation("download").isSuccess());
        assertEquals("", result(view));
    }

    @Test
    void executeFailureIsShownAsAnError() {
        FormView view = run("runtimetab", "execute", "path", "no/such/dir", "target", tmp.resolve("x.jar").toString());
        assertEquals(Arrays.asList("tab:An error is occurred  no/such/dir"), view.getErrors());
    }

    @Test
    void propreplaceSkipsValidation() {
        // propreplace runs without checking the entity field, so a missing entity surfaces as a
        // handler error rather than a tip. execute does validate and tips for the entity.
        FormView view = run("proptab", "propreplace", "path", SRC + "init/TmcDataUpdatePlugin.java");
        assertTrue(view.getTips().isEmpty());
        assertEquals(1, view.getErrors().size());
        view.invokeOperation("execute");
        assertEquals(Arrays.asList("请填写实体。"), view.getTips());
    }
}
