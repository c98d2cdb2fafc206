/*
 * A mutable bean for one camera, filled and read by other classes. The setters store values
 * unchecked, so status and netType can hold any int, not only the codes listed. select and checked
 * are separate flags, and getting has only a setter here.
 */
package ppt.cam.Data;

import java.io.Serializable;

/**
 * One camera as the lists and settings screens see it. status: 0 getting, 1 online, 2 offline.
 * netType: 0 unknown, 1 LAN, 2 WAN.
 */
public class DevInfo implements Serializable
{
	/**
	 * Fixed so that serialized copies stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String devId;
	private String name;
	private String password;
	private String wanPassword;
	private int status;
	private int netType;
	/**
	 * hkid and channel are kept beside devId; OnlineService's LAN calls take an hkid and a
	 * channel.
	 */
	private int hkid;
	private int channel;
	private String audioType;
	private String videotype;
	private boolean getting;
	private boolean select;
	private boolean checked;

	public String getDevId() { return devId; }
	public void setDevId(String devId) { this.devId = devId; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }

	public String getWanPassword() { return wanPassword; }
	public void setWanPassword(String wanPassword) { this.wanPassword = wanPassword; }

	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }

	public int getNetType() { return netType; }
	public void setNetType(int netType) { this.netType = netType; }

	public int getHkid() { return hkid; }
	public void setHkid(int hkid) { this.hkid = hkid; }

	public int getChannel() { return channel; }
	public void setChannel(int channel) { this.channel = channel; }

	public String getAudioType() { return audioType; }
	public void setAudioType(String audioType) { this.audioType = audioType; }

	public String getVideotype() { return videotype; }
	public void setVideotype(String videotype) { this.videotype = videotype; }

	public void setGetting(boolean getting) { this.getting = getting; }

	public boolean isSelect() { return select; }
	public void setSelect(boolean select) { this.select = select; }

	public boolean isChecked() { return checked; }
	public void setChecked(boolean checked) { this.checked = checked; }
}
