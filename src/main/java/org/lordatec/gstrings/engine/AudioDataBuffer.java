/*
 * Three rotating sample windows shared between the audio producer and its consumer, plus spectrum
 * work arrays, all held in static fields so every instance sees the same data. The constructor
 * sizes them for one window length. The window-state table in BuffLocks is read and written only
 * inside synchronized (buffLocks) blocks.
 */
package org.lordatec.gstrings.engine;

public class AudioDataBuffer {
	
	public static int buffIm[];
	static public short buffShortIm[];
	public static float buffIntensity[];
	// the real component(s) of the spectrum
	static public int buffRe[][];
	static public short buffShortRe[][];
	
	// stats
	public static long buffDroppedCnt=0, buffConsumedCnt=0;
	
	public static BuffLocks buffLocks = new BuffLocks();
	
	static class BuffLocks {
		// 0 to 2
		public static int buffLatestProduced=2, buffLatestConsumed=2;
		// 0 = available, 1 = contains valid data, 3 = being filled by the producer
		public static int buffState[] = new int[3];
	};
	
	public void updateBufferSizes(short wnd_size)
	{

		// Each array is reallocated only when missing or of a different length, so repeated calls
		// with the same size keep the data. A resize swaps the shared static arrays for every user
		// and discards their contents.
		if (buffRe==null || buffRe[0].length != wnd_size) 
			buffRe = new int[3][wnd_size];
		
		if (buffShortRe==null || buffShortRe[0].length != wnd_size) 
			buffShortRe = new short[3][wnd_size];

		
		if(buffIm == null || buffIm.length != wnd_size)
		 buffIm= new int[wnd_size];

		if(buffShortIm == null || buffShortIm.length != wnd_size)
			buffShortIm = new short[wnd_size];
		
		if(buffIntensity == null || buffIntensity.length != wnd_size)
			buffIntensity = new float[wnd_size];
		

	}
	
	public AudioDataBuffer(short wnd_size)
	{
		updateBufferSizes(wnd_size);
	}

}
