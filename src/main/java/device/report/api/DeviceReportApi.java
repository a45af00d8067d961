/*
 * Declares the remote operation that sends a device data report and returns the server's reply.
 */
package device.report.api;

import com.alipay.mobile.framework.service.annotation.OperationType;

import device.report.model.DeviceReportRequest;
import device.report.model.DeviceReportResponse;

public interface DeviceReportApi {
    @OperationType("alipay.security.device.data.report")
    DeviceReportResponse reportDeviceData(DeviceReportRequest request);
}
