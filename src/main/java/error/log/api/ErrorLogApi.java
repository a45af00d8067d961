package error.log.api;

/**
 * Takes the error text as one string and returns a plain string.
 */
public interface ErrorLogApi {
    /**
     * Collect error log from client.
     *
     * @param errorInfo Error log.
     */
    @d.a.d.a.a.a.a("alipay.security.errorLog.collect")
    String collectErrorLog(String errorInfo);
}
