package com.elvitro.Util;

public class Constant {
    /**
     * Key of the privacy agreement flag in the player prefs; 1 once agreed.
     */
    public static final String AGREEMENT_TIP = "agreement_tip";

    public static final String SERVICE_AGREEMENT = "http://musicapp.example/agreement/service.html";
    public static final String PRIVACY_AGREEMENT = "http://musicapp.example/agreement/privacy.html";
}
