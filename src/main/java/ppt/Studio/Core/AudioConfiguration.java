/*
 * Shared audio constants: two sampling rates, a bitstream length of 80, and the string tags that
 * name the G711, G726 and PCM audio formats.
 */
package ppt.Studio.Core;

public class AudioConfiguration {

    //Sampling rate
    public final static int sampleRate = 8000;
    public final static int sampleRate1 = 16000;
    //The bit stream length
    public final static int bitstreamLength = 80;
    //Audio types
    public final static String AudioTypeOfG711 = "G711";
    public final static String AudioTypeOfG726 = "G726";
    public final static String AudioTypeOfPCM  = "PCM";
}
