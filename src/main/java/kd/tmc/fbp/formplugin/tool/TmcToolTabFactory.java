/*
 * Maps a tab key to a new handler instance on every call, so callers never share handler state.
 * Any unknown key returns null, which callers must check before use.
 */
package kd.tmc.fbp.formplugin.tool;

/**
 * @Description 选项卡工厂类
 **/
public class TmcToolTabFactory {

    ITmcToolExecute getTmcToolImpl(String tabNumber) {

        // A switch on a null String throws NullPointerException before any case is tried.
        switch (tabNumber) {
            case "multilanguagechecktap":
                return new TmcLanguageScanToolImpl();
            case "mcmaketab":
                return new TmcGenPrivateMcToolmpl();
            case "runtimetab":
                return new TmcGenRunTimeJarToolImpl();
            case "proptab":
                return new TmcGenPropToolImpl();
            case "multilanguagegentap":
                return new TmcGenLanguageToolImpl();
            case "pdmgentap":
                return new TmcGenPDMToolImpl();
            case "generallanguagechecktap":
                return new TmcMultiLanguageCheckToolImpl();
            case "metadataextends":
                return new TmcUpdateMetaDataExtendImpl();
            case "safecheck":
                return new TmcSafeCheckToolImpl();
            case "locktest":
                return new TmcLockToolImpl();
            case "writeoperationlog":
                return new WriteOperationLogImpl();
            default:
                return null;
        }
    }
}
