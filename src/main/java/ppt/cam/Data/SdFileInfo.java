package ppt.cam.Data;

import java.io.Serializable;

/**
 * One recording on the camera's SD card, as listed by ViewOfSettingSdfile.
 */
public class SdFileInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String fileName;
	private String fileSize;

	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }

	public String getFileSize() { return fileSize; }
	public void setFileSize(String fileSize) { this.fileSize = fileSize; }
}
