package device.report.api;

import device.report.model.DeviceReportRequest;
import device.report.model.DeviceReportResponse;

public interface DeviceReportApi {
    /**
     * Sends the whole parameter map in one call and returns a typed response.
     */
    @d.a.d.a.a.a.a("alipay.security.device.data.report")
    DeviceReportResponse reportDeviceData(DeviceReportRequest request);
}
