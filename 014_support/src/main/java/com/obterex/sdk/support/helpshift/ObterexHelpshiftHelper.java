package com.obterex.sdk.support.helpshift;

import com.obterex.sdk.support.BaseSupportHelper;

import org.json.JSONObject;

/**
 * Support adapter "helpshift". Once registered, ObterexSupport.isHelpshiftEnabled is true and the
 * rating dialog offers feedback through Helpshift.
 */
public class ObterexHelpshiftHelper extends BaseSupportHelper {
    private static final ObterexHelpshiftHelper instance = new ObterexHelpshiftHelper();

    private ObterexHelpshiftHelper() {
    }

    public static ObterexHelpshiftHelper getInstance() {
        return instance;
    }

    public void initialize(JSONObject config) throws Exception {
        moduleConfig = config;
        moduleInitialized = true;
    }
}
