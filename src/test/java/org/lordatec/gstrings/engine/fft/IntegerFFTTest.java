package org.lordatec.gstrings.engine.fft;

import static org.junit.Assert.*;

import org.junit.Test;

/** The native transform of libint_fft is the Java fix_fft on 16-bit arrays. */
public class IntegerFFTTest {
	@Test
	public void nativeAndJavaTransformsAgree() {
		IntegerFFT fft = new IntegerFFT(IntegerFFT.SIZE4096);
		assertTrue("libint_fft loaded", IntegerFFT.isNativeSupportEnabled);
		int n = 4096;
		int[] re = new int[n], im = new int[n];
		short[] nre = new short[n], nim = new short[n];
		for (int i = 0; i < n; i++) {
			// bin 81.3 (440 Hz at 22050 Hz) with a harmonic
			re[i] = (int) (8000 * Math.sin(2 * Math.PI * 81.3 * i / n) + 3000 * Math.sin(2 * Math.PI * 162.6 * i / n));
			nre[i] = (short) re[i];
		}
		fft.fix_fft(re, im);
		fft.nativeFixFftR(nre, nim, IntegerFFT.sin, IntegerFFT.bitRev, fft.mSize, fft.mLog2Size);

		int peak = 0;
		for (int i = 0; i < n; i++) {
			assertEquals(re[i], nre[i]);
			assertEquals(im[i], nim[i]);
			if (i < n / 2 && re[i] * re[i] + im[i] * im[i] > re[peak] * re[peak] + im[peak] * im[peak]) peak = i;
		}
		assertEquals(81, peak);
	}
}
