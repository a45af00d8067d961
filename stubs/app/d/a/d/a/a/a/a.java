// Stand-in for the Alipay SDK's RPC operation-type annotation (not served).
package d.a.d.a.a.a;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface a {
    String value();
}
