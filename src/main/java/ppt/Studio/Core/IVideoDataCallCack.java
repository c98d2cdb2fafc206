/*
 * Callback contract for receiving video frames with their size, encoding and time, command results
 * with an attached string, raw item bytes, LAN device reports with id, type, channel, status and
 * audio type, and a device count.
 */
package ppt.Studio.Core;

import java.nio.ByteBuffer;

public interface IVideoDataCallCack {

	void OnCallbackFunForDataServer(String CallId,ByteBuffer Buf,int mFrameWidth,int mFrameHeight,int mEncode,int mTime);
	void OnCallbackFunForComData(int Type, int Result, int AttachValueBufSize, String AttachValueBuf);
	void OnCallbackFunForGetItem(byte[] data,int size);
	void OnCallbackFunForLanDate(String devid,String devType,int hkid,int channel,int status,String audioType);
	void OnCallbackFunForRegionMonServer(int devCount);
}
