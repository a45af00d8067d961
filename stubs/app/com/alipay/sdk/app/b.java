// Stand-in for the Alipay SDK's pay result callback (billing, not served).
package com.alipay.sdk.app;

public interface b {
    void a(d.a.e.j.a result);
}
