/*
 * A read-only holder for one stored event, with title, message and time set once in the
 * constructor, in the column order DataBaseOfEvent reads them.
 */
package ppt.cam.Data;

/**
 * One stored alarm event.
 */
public class EventInfo
{
	private String title;
	private String message;
	private String time;

	public EventInfo(String title, String message, String time)
	{
		this.title = title;
		this.message = message;
		this.time = time;
	}

	public String getTitle() { return title; }

	public String getMessage() { return message; }

	public String getTime() { return time; }
}
