package org.lordatec.gstrings.engine.fft;

/**
 * Window coefficients that AudioDataConsumer multiplies into the samples before the FFT. The
 * window function is a WindowFunctionValues entry: 1 Hann, 2 Hamming, 3 Blackman, anything else
 * rectangular.
 */
public class SignalWindow {

	public float[] coefficient;

	public SignalWindow(short windowSize, int windowFunction) {
		coefficient = new float[windowSize];
		for (int i = 0; i < windowSize; i++) {
			double x = 2 * Math.PI * i / (windowSize - 1);
			switch (windowFunction) {
			case 1:
				coefficient[i] = (float) (0.5 - 0.5 * Math.cos(x));
				break;
			case 2:
				coefficient[i] = (float) (0.54 - 0.46 * Math.cos(x));
				break;
			case 3:
				// The ends come out a rounding error below zero: clamp them to 0.
				coefficient[i] = (float) Math.max(0, 0.42 - 0.5 * Math.cos(x) + 0.08 * Math.cos(2 * x));
				break;
			default:
				coefficient[i] = 1f;
				break;
			}
		}
	}
}
