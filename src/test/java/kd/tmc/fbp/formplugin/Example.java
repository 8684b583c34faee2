package kd.tmc.fbp.formplugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;

/**
 * The start: does the host's part and no more. Opens the project's own forms in the stand-in of the
 * host platform, runs one operation on each and prints what the form then shows.
 */
public class Example {

    public static void main(String[] args) {
        FormView tools = FormHost.openForm("tmc_practicaltool");
        tools.selectTab("tab", "generallanguagechecktap");
        tools.getModel().setValue("path", args.length > 0 ? args[0] : "src/main/java");
        tools.getModel().setValue("project", "tmc-fbp-formplugin");
        tools.invokeOperation("execute");
        System.out.println("== practical tools, tab generallanguagechecktap, operation execute ==");
        System.out.println("result: " + tools.getModel().getValue("result"));
        System.out.println("tips: " + tools.getTips() + ", errors: " + tools.getErrors());

        FormView upgrade = FormHost.openForm("tmc_dataupdate");
        upgrade.selectRows("entrys", 0);
        upgrade.invokeOperation("exec");
        IDataModel model = upgrade.getModel();
        System.out.println("== data upgrade, rows 0 selected, operation exec ==");
        for (int row = 0; row < model.getEntryEntity("entrys").size(); row++) {
            System.out.println(row + "\t" + model.getValue("content", row) + "\t" + model.getValue("class", row)
                    + "\t" + model.getValue("result", row));
        }
    }
}
