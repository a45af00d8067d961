/*
 * Request payload for a device report: a map of string parameters.
 */
package device.report.model;

import java.io.Serializable;
import java.util.Map;

public class DeviceReportRequest implements Serializable {

    public Map<String, String> params;
}
