/*
 * Thread-safe FIFO of byte arrays. Each operation locks on the queue object; add appends at the
 * tail, and poll removes from the head, returning null rather than blocking when the queue is
 * empty.
 */
package ppt.Studio.Core;

import java.util.LinkedList;

public class QueueOfAudioByte 
{
	private LinkedList<byte[]> msgList = null;

	public QueueOfAudioByte()
	{
		msgList = new LinkedList<byte[]>();
	}

	public byte[] poll() {
		synchronized (this) {
			if(msgList.size()>0){
				return msgList.removeFirst();
			}else{
				return null;
			}
		}
	}
	
	public void add(byte[] daata){
		synchronized (this) {
			msgList.addLast(daata);
		}
	}

	public void clear(){
		synchronized (this) {
			msgList.clear();
		} 
	}

	public int size() {
    	synchronized (this) {
        	return msgList.size();
        }
	}

	public boolean isEmpty() {
		synchronized (this) {
			return msgList.isEmpty();
		}
	}
}
