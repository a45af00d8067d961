/*
 * Empty configuration type that CodeTable's constructor takes.
 */
package util.text;

public class RequestConfig {
}
