package ppt.Studio.Core;

/**
 * FIFO of video frames shared between threads: the same queue as QueueOfAudioByte.
 */
public class QueueOfVideoByte extends QueueOfAudioByte
{
}
