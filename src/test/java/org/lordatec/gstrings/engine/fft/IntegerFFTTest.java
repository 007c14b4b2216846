package org.lordatec.gstrings.engine.fft;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/** The native transform of libint_fft is the Java fix_fft on 16-bit arrays; without it the Java one is used. */
public class IntegerFFTTest {
	@Test
	public void nativeAndJavaTransformsAgree() {
		IntegerFFT fft = new IntegerFFT(IntegerFFT.SIZE4096);
		// a later instance of another size keeps its own tables
		new IntegerFFT(IntegerFFT.SIZE8192);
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
		fft.nativeFixFftR(nre, nim, fft.mSin, fft.mBitRev, fft.mSize, fft.mLog2Size);

		int peak = 0;
		for (int i = 0; i < n; i++) {
			assertEquals(re[i], nre[i]);
			assertEquals(im[i], nim[i]);
			if (i < n / 2 && re[i] * re[i] + im[i] * im[i] > re[peak] * re[peak] + im[peak] * im[peak]) peak = i;
		}
		assertEquals(81, peak);
	}

	@Test
	public void withoutTheNativeLibraryTheJavaTransformIsUsed() throws Exception {
		// a device without libint_fft: its class loader finds no such library
		URL classes = IntegerFFT.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader device = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader()) {
			@Override
			protected String findLibrary(String name) {
				return new File("absent", System.mapLibraryName(name)).getAbsolutePath();
			}
		};
		Class<?> fft = Class.forName(IntegerFFT.class.getName(), true, device);
		fft.getConstructor(short.class).newInstance(IntegerFFT.SIZE4096);
		assertFalse((Boolean) fft.getField("isNativeSupportEnabled").get(null));
	}
}
