package ppt.cam.Data;

/**
 * One network of a camera's Wi-Fi scan: its SSID, security mode and encryption.
 */
public class WifiInfo
{
	private String SSID;
	private String SafeType;
	private String EncryType;

	public String getSSID() { return SSID; }
	public void setSSID(String SSID) { this.SSID = SSID; }

	public String getSafeType() { return SafeType; }
	public void setSafeType(String SafeType) { this.SafeType = SafeType; }

	public String getEncryType() { return EncryType; }
	public void setEncryType(String EncryType) { this.EncryType = EncryType; }
}
