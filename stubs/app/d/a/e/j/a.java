// Stand-in for the Alipay SDK's pay result (billing, not served): b is the result code.
package d.a.e.j;

public class a {
    public String b;
}
