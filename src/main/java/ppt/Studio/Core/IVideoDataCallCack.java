package ppt.Studio.Core;

import java.nio.ByteBuffer;

/**
 * Receiver for stream data, command data, item data, LAN discovery and region-monitor results,
 * with one method for each.
 */
public interface IVideoDataCallCack {

	void OnCallbackFunForDataServer(String firmwareVer,ByteBuffer VideoData,int BufferSize,int FrameNodeReference,int frameSize,int decodeFormat);
	void OnCallbackFunForComData(int hkid, int reference, int len, String data);
	void OnCallbackFunForGetItem(byte[] data,int size);
	void OnCallbackFunForLanDate(String pszDeviceID,String pszIpAddr,int nPort,int flag,int decodeFormat,String macAddress);
	void OnCallbackFunForRegionMonServer(int devCount);
}
