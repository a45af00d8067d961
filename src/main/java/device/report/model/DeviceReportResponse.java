/*
 * Device report reply: a success flag, a message and string data.
 */
package device.report.model;

import java.io.Serializable;
import java.util.Map;

public class DeviceReportResponse implements Serializable {

    public boolean success;

    public String  message;

    public Map<String, String> data;
}
