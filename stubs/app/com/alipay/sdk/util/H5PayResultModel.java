// Stand-in for the Alipay SDK's H5 pay result (billing, not rebuilt).
package com.alipay.sdk.util;

public class H5PayResultModel {
    private String resultCode;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }
}
