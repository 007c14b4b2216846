/*
 * Serializable data holder pairing a float spectrum with two integer results.
 */
package org.lordatec.gstrings.engine;

import java.io.Serializable;

public class AudioDataConsumerSpectrum implements Serializable{
	private static final long serialVersionUID = -3565765994423445295L;
	public int missingFundamentalRatio;
	public int selectedMax;
	public float[] spectrum;
	
}
