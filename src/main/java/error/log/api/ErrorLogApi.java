package error.log.api;

import com.alipay.mobile.framework.service.annotation.OperationType;

/**
 * Takes the error text as one string and returns a plain string.
 */
public interface ErrorLogApi {
    /**
     * Collect error log from client.
     *
     * @param errorInfo Error log.
     */
    @OperationType("alipay.security.errorLog.collect")
    String collectErrorLog(String errorInfo);
}
