/*
 * Runs a thread that takes filled audio windows from AudioDataBuffer in ring order, applies a
 * window function and a fixed-point FFT, and turns the power spectrum into a smoothed pitch
 * estimate stored in Globals.toneMeasured. The thread and the producer coordinate through
 * Globals.ADC_Lock and the ADC_WAIT flag. Each window moves from READY to CONSUMER_PROCESSING to
 * EMPTY under AudioDataBuffer.buffLocks. For each window, handleAnalyzeBuffer collects up to five
 * strong peaks and estimates their common spacing with the fuzzy GCD search in findFunkyGCD_v4. It
 * drops peaks that fit no shared fundamental, averages the interpolated per-peak frequencies,
 * snaps the result to the cent table and blends it with recent results. The peak list, the
 * significance threshold and the result history live in shared fields, so each helper reads what
 * the current analysis pass has just written.
 */
package org.lordatec.gstrings.engine;

import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.lordatec.gstrings.Globals;
import org.lordatec.gstrings.engine.fft.IntegerFFT;
import org.lordatec.gstrings.engine.fft.SignalWindow;
import org.lordatec.gstrings.tyd.R;

public class AudioDataConsumer extends Thread {
	public static final String TAG = "AudioDataConsumer";
	
	/**
	 * Switches refreshed by updatePreferences: the rounding variant of the Java FFT, the harmonic
	 * product spectrum, and how many bin multiples HPS multiplies in.
	 */
	boolean mFFT_ROUNDING	= false;
	boolean mHPS			= false;
	int			mHPSFactor		= 0;
	/**
	 * TOP_RECORDED_CNT sizes the peak list; TRACKED_RESULT_CNT sizes the result history and has to
	 * match the length of TRACKED_RESULT_WEIGHTS.
	 */
	static final int TOP_RECORDED_CNT = 5;
	public static final int TRACKED_RESULT_CNT = 5; 
	
	public IntegerFFT mFft;
	SignalWindow mWF;
	/**
	 * Peak bins, ordered by intensity while collecting and by ascending bin afterwards; 0 marks an
	 * empty slot, which works because bin 0 is never a candidate and daBuff[0] is forced to 0.
	 */
	int[] mTopIntensitiesIdx = new int[TOP_RECORDED_CNT];
	/**
	 * Spectrum length left after halving and HPS, kept so addNewComponents can bound its harmonic
	 * search.
	 */
	int cntUsableSpectrumBins;
	
	/**
	 * The weights add up to 1.0 and the newest slot (the last) weighs most; the weights of empty
	 * history slots go to the newest result.
	 */
	public static final float[] TRACKED_RESULT_WEIGHTS = {.1f, .1f, .2f, .25f, .35f};
	/**
	 * Static history of recent results, oldest first; 0 means an empty slot.
	 */
	public static float[] mLastFewResults = new float[TRACKED_RESULT_CNT];
	public static final float significantIntensityPercentOfMax = .03f;
	/**
	 * Peak threshold for the current pass, 3% of the strongest bin but not below
	 * Globals.MIN_MIC_INTENSITY_SIGNIFICANT; addNewComponents reads it as well.
	 */
	public static float			significantIntensity = 0;
	
	AudioDataConsumerSpectrum mSpectrum = new AudioDataConsumerSpectrum();
	boolean DEBUG_STORE_SPECTRUM = false;
	int fileIdx = 0;
	private ObjectOutputStream spectrumOutStream ;
	
	// 23 = active, 24 = self-pausing, 25 = exit
	public int mState = Globals.ADC_PAUSED;
	/**
	 * Clearing ADC_WAIT under the same lock as the wait check means a wake-up sent just before the
	 * thread reaches that check makes it skip the wait instead of sleeping.
	 */
	public void setADCState (int state) {
		synchronized (Globals.ADC_Lock) {
			mState = state;
			Globals.ADC_WAIT = false;
			Globals.ADC_Lock.notify();
		}
	}
	
	/**
	 * Needs Globals.refGStrings and its preferences to be ready, because the window and the FFT
	 * are built here.
	 */
	public AudioDataConsumer() {
	    updatePreferences();
	}
	
	@Override
	public void run() {
		// keep fetching intensity data until exit state
		while (mState != Globals.ADC_QUITTING) {
			switch (mState) {
				
			case Globals.ADC_PAUSED: // self-pausing
				// While paused, the intensity display value and the buffer counters are reset, so
				// a later resume starts from zero.
				Globals.micIntensity = Globals.micIntensityInitValue;
				AudioDataBuffer.buffConsumedCnt = 0;
				AudioDataBuffer.buffDroppedCnt = 0;
				synchronized (Globals.ADC_Lock) {
					if (Globals.ADC_WAIT) {
		                //itself self-pauses
						try {
							// An interrupt only ends the wait; the loop then checks mState again.
							Globals.ADC_Lock.wait();
						}
						catch (InterruptedException e) {
						}
					}
				}
				break;
				
			case Globals.ADC_RUNNING: // active
				// check if data is available (produced, state)
				// if not - selfpause
				// if yes - consume it
				int buffConsume;
				
				synchronized (AudioDataBuffer.buffLocks) {
					// Next slot after the last consumed one, e.g. with BUFF_WINDOW_CNT 4 and last
					// consumed 3 the candidate is 0.
					buffConsume = (AudioDataBuffer.BuffLocks.buffLatestConsumed +1) % Globals.BUFF_WINDOW_CNT;
					
					// 1 = produced, 2 = consuming
					if (	AudioDataBuffer.BuffLocks.buffLatestProduced != AudioDataBuffer.BuffLocks.buffLatestConsumed && 
							AudioDataBuffer.BuffLocks.buffState[buffConsume] == Globals.BUFF_WINDOW_READY) {
						// Claiming the window under buffLocks keeps the producer from refilling it
						// during the analysis.
						AudioDataBuffer.BuffLocks.buffState[buffConsume] = Globals.BUFF_WINDOW_CONSUMER_PROCESSING;
					}
				}
				
				if (AudioDataBuffer.BuffLocks.buffState[buffConsume] != Globals.BUFF_WINDOW_CONSUMER_PROCESSING) {
					// if no buffer to consume, wait for AD to wakeup
					// (need checking and sleep under lock as otherwise
					//  notify may happen inbetween and may be ignored)
					synchronized (Globals.ADC_Lock) {
						if (Globals.ADC_WAIT) {
			                //itself self-pauses
							try {
								Globals.ADC_Lock.wait();
							}
							catch (InterruptedException e) {
							}
						}
					}
				}
				else {
					// we have buffer allocated for consuming, do its computations
					handleAnalyzeBuffer(buffConsume);
					
					// Freeing the slot and advancing buffLatestConsumed together under the lock
					// gives the producer a consistent ring position.
					synchronized (AudioDataBuffer.buffLocks) {
						// buffer has been consumed, mark free
						AudioDataBuffer.BuffLocks.buffState[buffConsume] = Globals.BUFF_WINDOW_EMPTY;
						AudioDataBuffer.BuffLocks.buffLatestConsumed = buffConsume;
					}
					
					AudioDataBuffer.buffConsumedCnt ++;
				}
			}
		
			// The wait flag is re-armed after every pass; a wake-up that arrives after this point
			// clears it again, so the next wait is skipped.
			synchronized (Globals.ADC_Lock) {
				Globals.ADC_WAIT = true;
			}
		}		
	}
	
	/**
	 * Empties the shared history, so the next in-range result counts with full weight.
	 */
	public void clearLastFewResults(){
		for (int i = 0; i < mLastFewResults.length; i++) 
			mLastFewResults[i] = 0;
	}
	
	/**
	 * Analyses one claimed window: windowing and FFT, power spectrum, then either calibration or
	 * pitch estimation ending in Globals.toneMeasured. Returns early when no peak is found or when
	 * the result runs past the cent table.
	 */
	public void handleAnalyzeBuffer(int idxBuffer) {
		int i;
		float[] daBuff = AudioDataBuffer.buffIntensity;
		float[] refLastFewResults = mLastFewResults;
		int[] topIntensitiesIdx = mTopIntensitiesIdx;
		
		int cnt = AudioDataBuffer.buffRe[idxBuffer].length;
		int [] refDataBuff = AudioDataBuffer.buffRe[idxBuffer];
		short [] refSrcDataBuff = AudioDataBuffer.buffShortRe[idxBuffer];
		float[] refWFBuff = mWF.coefficient;

		
		// The native path works in place on the 16-bit samples, so after the FFT refSrcDataBuff
		// holds the real part. The Java path writes windowed ints into buffRe and leaves the
		// samples untouched.
		if (IntegerFFT.isNativeSupportEnabled) {
			// The imaginary buffers are single arrays shared by every window, so they are zeroed
			// before each transform.
			Arrays.fill(AudioDataBuffer.buffShortIm, (short)0);
			
	        for (i = 0; i < cnt; ++i) {
				// Compound assignment casts the windowed product back to short.
				refSrcDataBuff[i] *= refWFBuff[i];
	        }
	        
			mFft.nativeFixFftR(refSrcDataBuff, AudioDataBuffer.buffShortIm, mFft.mSin, mFft.mBitRev, mFft.mSize, mFft.mLog2Size);
		}
		else {	
			Arrays.fill(AudioDataBuffer.buffIm, 0);
			
	        for (i = 0; i < cnt; ++i) {
	        	refDataBuff[i] = (int)(refSrcDataBuff[i] * refWFBuff[i]);
	        }
	        
			if (mFFT_ROUNDING) {
				mFft.fix_fft_round(refDataBuff, AudioDataBuffer.buffIm);
			}
			else {
				mFft.fix_fft(refDataBuff, AudioDataBuffer.buffIm);
			}
		}
		
		float	maxIntensity		= 0;
		int		maxIdx				= 0;
		// Only the first half of the bins is kept; for real input the upper half mirrors it.
		cnt /= 2;
		
		// Bins below FFT_IGNORE_FIRST_BINS_CNT keep whatever they held. The peak search later
		// reads i-2, so that count has to be at least 2.
		for (i = Globals.FFT_IGNORE_FIRST_BINS_CNT; i < cnt; ++i) {
			if (IntegerFFT.isNativeSupportEnabled) {
				// The short operands are promoted to int before they are multiplied.
				daBuff[i] = refSrcDataBuff[i]*refSrcDataBuff[i] + AudioDataBuffer.buffShortIm[i]*AudioDataBuffer.buffShortIm[i];
			}
			else
				daBuff[i] = refDataBuff[i]*refDataBuff[i] + AudioDataBuffer.buffIm[i]*AudioDataBuffer.buffIm[i];
			
			if (maxIntensity < daBuff[i] && i < cnt) {
				maxIntensity = daBuff[i];
				maxIdx = i;
			}
		}

		// The peak power is published for the level display only while updateMicIntensity is set,
		// together with the threshold as a percentage of the calibrated maximum, e.g. 10% of 2000
		// gives 200.
		synchronized (Globals.micIntensityLock) {
			if (Globals.updateMicIntensity) {
				Globals.micIntensity = maxIntensity;
				Globals.micIntensityThreshold = Globals.PREF_INTENSITY_THRESHOLD_PERCENT * Globals.PREF_INTENSITY_MAX / 100.0f;
			}
		}

		if (Globals.IS_CALIBRATING) {
			// Calibration keeps 25% headroom: a peak of 1000 raises a lower maximum to 1250.
			if (1.25*maxIntensity > Globals.PREF_INTENSITY_MAX)
				Globals.PREF_INTENSITY_MAX = 1.25f*maxIntensity;
			if (Globals.refMicActivity != null) {
				msg = Message.obtain(Globals.refMicActivity.mHandler, Globals.MIC_INTENSITY_VALUE_READY);
				msg.sendToTarget();
			}
		}
		else {
			if (maxIntensity < Globals.micIntensityThreshold) {
				// A quiet pass turns off the three-times check against lastDetectedResult in the
				// next pass.
				isLastMeasuredIntensityBelowThreshold = true;
			} else
			if (maxIntensity > Globals.micIntensityThreshold) {
				// Harmonic product spectrum: bin i is multiplied in place by bin j*i for each j
				// from 2 to mHPSFactor, which strengthens a shared fundamental. E.g. with factor 2
				// and cnt 2048, bin 100 becomes d[100]*d[200] and 1024 bins stay usable.
				if (mHPS) { 	// HPS
					int cnt2 = cnt;
					for (int j = 2; j <= mHPSFactor; j++) {
						cnt2 = cnt/j;
						for (i = 0; i < cnt2; i++)
							daBuff[i] *= daBuff[j*i];
					}
					// With mHPSFactor below 2 the loop does nothing and cnt stays unchanged.
					cnt = cnt2;
					// The search for the new peak starts from the maximum found before HPS.
					for (i = Globals.FFT_IGNORE_FIRST_BINS_CNT; i < cnt; ++i)
						if (maxIntensity < daBuff[i]) {
							maxIntensity = daBuff[i];
							maxIdx = i;
						}
				}
				
				// Starts far enough to the left that the first peak never counts as too close.
				int idxLastFound = Globals.FFT_IGNORE_FIRST_BINS_CNT * -2;
				int idxLeftmost = Integer.MAX_VALUE;
				int minDistanceBetweenHarmonics = Globals.FFT_IGNORE_FIRST_BINS_CNT;

				significantIntensity = maxIntensity * significantIntensityPercentOfMax;
				if (significantIntensity < Globals.MIN_MIC_INTENSITY_SIGNIFICANT)
					significantIntensity = Globals.MIN_MIC_INTENSITY_SIGNIFICANT;
				for (int j = 0; j < topIntensitiesIdx.length; j ++)
					topIntensitiesIdx[j] = 0;
				// Empty slots read daBuff[0], so zeroing it lets any real peak beat an empty slot.
				daBuff[0] = 0;
				for (i = Globals.FFT_IGNORE_FIRST_BINS_CNT; i < cnt; ++i) {
					// A candidate has to exceed both neighbours on each side and the significance
					// threshold.
					if (daBuff[i] > daBuff[i-1] && daBuff[i] > daBuff[i+1] && 
							daBuff[i] > daBuff[i-2] && daBuff[i] > daBuff[i+2] && 
							daBuff[i] > significantIntensity // threshold
							) {
						// Peaks closer than minDistanceBetweenHarmonics are merged: a weaker one
						// is skipped, and a stronger one removes the previous peak from the list
						// before it is inserted.
						if (i - idxLastFound < minDistanceBetweenHarmonics) {
							if (daBuff[i] < daBuff[idxLastFound])
								continue;
							for (int j = 0; j < topIntensitiesIdx.length; j ++)
								if (topIntensitiesIdx[j] == idxLastFound) {
									for (int k = j; k < topIntensitiesIdx.length - 1; k++)
										topIntensitiesIdx[k] = topIntensitiesIdx[k+1];
									topIntensitiesIdx[topIntensitiesIdx.length - 1] = 0;
									break;
								}
						}
						int newMax = i;
						boolean inserted = false;
						// Insertion happens only while the last slot is empty. Walking down the
						// intensity-ordered list, the new index takes the first weaker slot and
						// the displaced index moves on, so the descending order holds.
						if (topIntensitiesIdx[topIntensitiesIdx.length - 1] == 0) {
							for (int j = 0; j < topIntensitiesIdx.length; j ++) {
								if (daBuff[topIntensitiesIdx[j]] < daBuff[newMax]) {
									inserted = true;
									int oldMax = topIntensitiesIdx[j];
									topIntensitiesIdx[j] = newMax;
									newMax = oldMax;
								}
							}
							if (inserted) {
								idxLastFound = i;
								if (i < idxLeftmost) {
									idxLeftmost = i;
									// The spacing grows with the lowest peak: leftmost bin 60
									// gives 60/3-2 = 18, which is used only if it is larger than
									// the current minimum.
									if (idxLeftmost/3 - 2 > minDistanceBetweenHarmonics)
										minDistanceBetweenHarmonics = idxLeftmost/3 - 2;
								}
							}
							continue;
						}
						// Reached only when the list is full: peaks are gathered from low to high
						// bins until five are held.
						break; // we have achieved some maximums and don't need any more
					}
				}
				// Re-sorts the held peaks by ascending bin with a selection pass and counts them;
				// the first zero ends the list.
				int cntTopIntensitiesIdx = 0;
				for (i = 0; i < topIntensitiesIdx.length; i++) {
					int n1 = topIntensitiesIdx[i];
					if (n1 == 0)
						break;
					cntTopIntensitiesIdx++;
					for (int j = i; j < topIntensitiesIdx.length; j++) {
						if (topIntensitiesIdx[j] < n1 && topIntensitiesIdx[j] != 0) {
							topIntensitiesIdx[i] = topIntensitiesIdx[j];
							topIntensitiesIdx[j] = n1;
							n1 = topIntensitiesIdx[i];
						}
					}
				}

				if (cntTopIntensitiesIdx == 0)
					return;
				
				// The harmonic counting in addNewComponents during the GCD search stops at this
				// many bins.
				cntUsableSpectrumBins = cnt;
				// initial error is halved so that adding an error margin cannot overflow
                RE gcdRE = findFunkyGCD_v4(topIntensitiesIdx[0], topIntensitiesIdx[1],
                        new RE(topIntensitiesIdx[0], Integer.MAX_VALUE / 2), 0, 0);
                // The fundamental is a spacing in bins, seeded from the two lowest peaks and
                // refined with the others.
                float fundamental = gcdRE.result;
				
				float     cumulativeResult        = 0;
				int       cntComponentsUsed       = 0;

				
				// If a peak sits more than 10% of the spacing off a multiple, the most intense
				// peak moves to the front with the others kept in order. Then one, two and more of
				// the remaining peaks are dropped until a subset fits its own GCD.
				if (!isComponentsCoveredByFundamental(gcdRE.result)) {
					int idxMostIntense = 0;
					int cntComponents = 0;
					for (i = 0; i< topIntensitiesIdx.length; i++) {
						if (topIntensitiesIdx[i] != 0)
							cntComponents++;
						// Empty slots read daBuff[0], which is 0, so they never become the most
						// intense.
						if (daBuff[topIntensitiesIdx[i]] > daBuff[topIntensitiesIdx[idxMostIntense]])
							idxMostIntense = i;
					}
					for (; idxMostIntense > 0; idxMostIntense--) {
						i = topIntensitiesIdx[idxMostIntense];
						topIntensitiesIdx[idxMostIntense] = topIntensitiesIdx[idxMostIntense - 1];
						topIntensitiesIdx[idxMostIntense - 1] = i;
					}
					for (int toBeRemoved=1; toBeRemoved < cntComponents; toBeRemoved++) {
						// A subset that fits leaves the removed peaks out of topIntensitiesIdx, so
						// only the fitting peaks are averaged below.
						fundamental = subsetFundamentalCheck(0, toBeRemoved, 0, cntComponents);
						if (fundamental != 0)
							break;
					}
				}
				
				if (DEBUG_STORE_SPECTRUM)
					debug_store_spectrum(daBuff, maxIdx, -1);
				
				for (i = 0; i < topIntensitiesIdx.length; i++) {
					if (topIntensitiesIdx[i] == 0)
						break;

					// Harmonic number of the peak, e.g. bin 61 with a fundamental of 20 rounds
					// 3.05 to 3.
					int missingFundamentalRatio = Math.round(topIntensitiesIdx[i]/fundamental);					
					
					// Parabolic interpolation on magnitudes (square roots of power) refines the
					// peak to a fractional bin.
					float deltaIdx = deltaQuadratic(Math.sqrt(daBuff[topIntensitiesIdx[i] - 1]),
								Math.sqrt(daBuff[topIntensitiesIdx[i]]),
								Math.sqrt(daBuff[topIntensitiesIdx[i] + 1]));
					// Each peak is scaled by FFT_BIN_FREQ_RANGE and divided by its harmonic
					// number, so every peak votes for the same fundamental, e.g. (61 - 0.3) *
					// FFT_BIN_FREQ_RANGE / 3.
					float componentResult = (topIntensitiesIdx[i] + deltaIdx)*Globals.FFT_BIN_FREQ_RANGE/missingFundamentalRatio;
					cumulativeResult += componentResult;
					cntComponentsUsed++;
				}
				
				float result = cumulativeResult/cntComponentsUsed;

				// A result within 5% of three times the previous one keeps the previous value,
				// e.g. previous 110 and new 330 give |1 - 1| = 0.
				if (!isLastMeasuredIntensityBelowThreshold &&
					Math.abs(1 - 3*lastDetectedResult/result) < FUZZY_RANGE_PERCENT) {
					result = lastDetectedResult;
				}
				
				// While a tone is being analysed, a result whose third lies within two semitones
				// of the selected tone is divided by 3.
				if (Globals.refGStrings.mState == Globals.APP_STATE_ANALYZETONE &&
					isThirdHarmonic(result, Globals.toneListSelected)) {
					result = result/3;
				}
				
				
				
				int     twocent_interval_size  = 0;
				int     runner                 = 0;
				
				// Stored before any early return below, so the next pass compares against this
				// result.
				isLastMeasuredIntensityBelowThreshold = false;
				lastDetectedResult = result;
				
				int     bound           = Globals.pitchCents.length - 1;
				// pitchCents is indexed by ten times the result, one entry per tenth; results at
				// or past the end of the table are dropped.
				int     iRes = Math.round(10f * result);
				
				if (iRes >= bound)
					return;
				
				runner = iRes;
				int measured = Globals.pitchCents[iRes];
				
				// Counts entries from iRes downward whose cent value equals measured or
				// measured-1, assuming the table never decreases.
				while (runner >= 0 && Globals.pitchCents[runner] >= measured-1) {
					runner--;
					twocent_interval_size++;
				}
				runner = iRes;
				// Both walks count iRes, so one is taken off before walking up over entries equal
				// to measured; reaching the end of the table drops the result.
				twocent_interval_size -= 1;
				while (true) {
					if (Globals.pitchCents[runner] != measured) {
						break;
					}
					twocent_interval_size += 1;
					runner ++;
					if (runner >= bound) return;
				}
				
				// a wide run of equal cent values: place the result in its middle. The run ends
				// just below runner and takes about half of the two-cent interval.
				if (twocent_interval_size > 1) {
					// E.g. runner 1005 and size 8 give (1005 - 2 - 0.5) / 10 = 100.25.
					result = (runner - twocent_interval_size / 4f - .5f) / 10f;
				}
				
				// A jump of more than 100 cents from the smoothed tone clears the history, so a
				// new note is not averaged with the old one.
				int epsilonCents = 100;
				// Results out of range are logged and neither clear nor update the history.
				if (result < Globals.FFT_IGNORE_FREQ_BELOW || result > Globals.FFT_IGNORE_FREQ_ABOVE) {
					Log.i("ADC", "Dropping RESULT=" + result + ", frequency out of range");
				}
				else if (Math.abs(Globals.pitchCents[(int)(10f * result)] - Globals.pitchCents[(int)(10f * Globals.toneMeasured)]) > epsilonCents) {
					// quick and dirty approach, would be better to have different
					// levels of confidence
					for (i = 0; i < TRACKED_RESULT_CNT; i++)
						refLastFewResults[i] = 0;
				}
				
				if (!(result < Globals.FFT_IGNORE_FREQ_BELOW || result > Globals.FFT_IGNORE_FREQ_ABOVE)) {
					float sumOfRemainingWeights = 0;
					cnt = TRACKED_RESULT_CNT-1;
					float cumulativeResults = 0;
					// Shifts the history left by one; slots that are still empty give their weight
					// to the new result, so the weights always total 1.0. E.g. with only a
					// previous 100 (now weight .25) and a new 102: 25 + 102*.75 = 101.5.
					for (i = 0; i < cnt; i++) {
						refLastFewResults[i] = refLastFewResults[i+1];
						if (refLastFewResults[i] == 0)
							sumOfRemainingWeights += TRACKED_RESULT_WEIGHTS[i];
						else
							cumulativeResults += refLastFewResults[i] * TRACKED_RESULT_WEIGHTS[i];
					}
					refLastFewResults[i] = result;
					sumOfRemainingWeights += TRACKED_RESULT_WEIGHTS[i];
					Globals.toneMeasured = cumulativeResults + result * sumOfRemainingWeights;
					// The tuning screen is notified only while it is active and registered.
					if (Globals.IS_OT_ACTIVE) {
						if(Globals.refOTActivity != null) {
							msg = Message.obtain(Globals.refOTActivity.mHandler, Globals.OT_ADJUSTED_VALUE_READY);
							msg.sendToTarget();
						}
					}
				}
			} // if (maxIntensity > INTENSITY_THRESHOLD )
		} // if (!IS_CALIBRATING)
	}	

	/**
	 * Vertex offset, in bins from the centre, of a parabola through three equally spaced points,
	 * e.g. 1, 3, 2 give 1/(2*3), about 0.17 toward the right.
	 */
	public float deltaQuadratic(double iLeft, double iCenter, double iRight) {
		return (float)((iRight - iLeft)/(2*(2*iCenter - iLeft - iRight)));
	}

	
	/**
	 * True when fundamental/3 lies inside the tones range and its nearest semitone, on a 12-step
	 * circle, is within two steps of toneListSelected.
	 */
	private boolean isThirdHarmonic(float fundamental, int toneListSelected) {
		boolean result;
		if (fundamental/3 > Globals.tones[Globals.tones.length - 1])
			result = false;
		else if (fundamental/3 < Globals.tones[0])
			result = false;
		else {
			int centDistance = Globals.pitchCents[(int)(10f*(fundamental/3))];							
			int idx = centDistance % 1200;
			// Rounds to the nearest semitone, rounding up above 50 cents, e.g. 1270 cents leaves
			// 70, then 0 + 1 + 9 = 10.
			idx = (idx / 100 + (idx % 100 > 50 ? 1 : 0) + 9 /* convert to valid index in tones*/) % 12;
			int idxDistance = Math.abs(toneListSelected - idx);
			// Circular distance: selected 11 and idx 1 differ by 10, which becomes 2.
			if (idxDistance > 6)
				idxDistance = 12 - idxDistance;
			if (idxDistance > 2)
				result = false;
			else 
				result = true;
		}
		return result;
	}


	/**
	 * Recursively tries each way to remove cntToRemove entries from positions 1 to cntTotal-1 of
	 * mTopIntensitiesIdx, shifting later entries left and zeroing the tail; position 0 always
	 * stays. At a leaf it reruns the GCD search on what is left and returns the spacing if every
	 * peak fits, otherwise 0. A failure undoes each removal, while a success leaves the reduced
	 * list in place.
	 */
	private int subsetFundamentalCheck(int cntRemoved, int cntToRemove, int idxLastRemoved, int cntTotal) {
		int[] TII = mTopIntensitiesIdx;
		int result = 0;
		if (cntRemoved == cntToRemove) {
            RE gcdRE = findFunkyGCD_v4(TII[0], TII[1],
                    new RE(TII[0], Integer.MAX_VALUE / 2), 0, 0);
            if (isComponentsCoveredByFundamental(gcdRE.result))
				result = gcdRE.result;

		} else {
			for (int i = idxLastRemoved + 1; i < cntTotal; i++) {
				// remove one component by shifting
				int elemRemoved = TII[i];
				int j;
				for (j = i; j < cntTotal - 1; j++)
					TII[j] = TII[j+1];
				TII[j] = 0;
				// Passing i - 1 starts the next removal at position i, which now holds the
				// following element, so each subset is tried once.
				result = subsetFundamentalCheck(cntRemoved + 1, cntToRemove, i - 1, cntTotal - 1);
				if (result != 0)
					break;
				//return to initial order
				for (j = cntTotal - 1; j > i; j--)
					TII[j] = TII[j-1];
				TII[j] = elemRemoved;
			}
		}
		return result;
	}
	
	/**
	 * Checks that each peak, up to the first empty slot, lies within 10% of the spacing from a
	 * multiple of fundamental, e.g. with spacing 100, bin 205 has error .05 and passes while bin
	 * 250 has .5 and fails.
	 */
	public boolean isComponentsCoveredByFundamental(int fundamental) {
		int[] TII = mTopIntensitiesIdx;
		boolean allIncluded = true;
		int cnt = TII.length;
		
		for (int i = 0; i < cnt; i++) {
			if (TII[i] <= 0)
				break;

			float error = (float) (TII[i] % fundamental) / fundamental;
			// A remainder above half is measured to the next multiple, e.g. .9 becomes .1.
			if (error > .5f)
				error = 1 - error;
			if (error > .1f) {
				allIncluded = false;
				break;
			}
		}
		return allIncluded;
	}	
	
	/**
	 * Rebuilds the window function and the FFT for the chosen window size. accountedComponents is
	 * reallocated only when its required length changes, so otherwise its contents carry over.
	 */
	public void updatePreferences() {
		mFFT_ROUNDING	= Globals.refGStrings.appPreferences.getBoolean(Globals.refGStrings.getResources().getString(R.string.prefFFTRounding_key), false);
		mHPS			= Globals.refGStrings.appPreferences.getBoolean(Globals.refGStrings.getResources().getString(R.string.prefUseHPS_key), true);
		mHPSFactor		= Integer.parseInt(Globals.refGStrings.appPreferences.getString(Globals.refGStrings.getResources().getString(R.string.prefHPSFactor_key), "2"));
		short wnd_size	= (short)(Globals.refGStrings.appPreferences.getInt(Globals.refGStrings.getResources().getString(R.string.sampleWindowSizeKey), Globals.BUFF_WINDOW_SIZE_4K));
		mWF 			= new SignalWindow(wnd_size, Integer.parseInt(Globals.refGStrings.appPreferences.getString(Globals.refGStrings.getResources().getString(R.string.prefWindowFunction_key), "1")));
		mFft = new IntegerFFT(wnd_size);
		
		if (accountedComponents == null || accountedComponents.length != Globals.FUNDAMENTAL_TRACKING_COMPONENTS_CNT)
			accountedComponents = new int[Globals.FUNDAMENTAL_TRACKING_COMPONENTS_CNT];
	}
	
	/**
	 * Reused for each handler notification.
	 */
	public Message msg;
	/**
	 * State carried across passes: whether the previous pass was quiet, and the last result used
	 * by the three-times check.
	 */
	public static boolean isLastMeasuredIntensityBelowThreshold;
	public static float lastDetectedResult;
	/**
	 * Harmonic bins recorded by addNewComponents during a GCD search.
	 */
	public static int[] accountedComponents;
	public static final float FUZZY_RANGE_PERCENT = .05f;
	public static final float GCD_FUZZY_RANGE_PERCENT = .03f;
	public static final int GCD_FUZZY_RANGE_MIN = 3;
	/**
	 * At least 4 bins, or half of FFT_IGNORE_FIRST_BINS_CNT when that count exceeds 8, e.g. 20
	 * gives 10.
	 */
	public static final int FUZZY_RANGE_MIN = Globals.FFT_IGNORE_FIRST_BINS_CNT > 8 ? Globals.FFT_IGNORE_FIRST_BINS_CNT >> 1 : 4;
	
	/**
	 * Serialises the spectrum to a new numbered file on each call; failures are ignored, and the
	 * number advances only after a successful write.
	 */
	public void debug_store_spectrum(float[] daBuff, int maxIdx, int missingFundamentalRatio) {
	
		mSpectrum.spectrum = daBuff;
		mSpectrum.selectedMax = maxIdx;
		mSpectrum.missingFundamentalRatio = missingFundamentalRatio;
		
		try {
			spectrumOutStream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream("/sdcard/spectrum_" + fileIdx + ".obj")));
			spectrumOutStream.writeObject(mSpectrum);
			spectrumOutStream.close();
			fileIdx ++;
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Euclid's algorithm; findGCD(a, 0) returns a.
	 */
	public int findGCD(int a, int b) {
		int t;
		while(b!=0){
			t=b;
			b=a%b;
			a=t;
		}
		return a;
	}
	
	/**
	 * Tries each pair within ±3% (at least ±3) of a and b. For each GCD g it also tries g/2, g/3
	 * and so on while they stay above FFT_IGNORE_FIRST_BINS_CNT, scoring a candidate by the summed
	 * squared relative distance of all held peaks to their nearest multiple. The lowest score wins
	 * and ties go to the larger candidate; a is returned if nothing qualifies. E.g. for 200 and
	 * 300, GCD 100 and its half 50 both score 0, so 100 wins.
	 */
	public int findFuzzyGCD(int a, int b) {
		int[] idxTopIntensities = mTopIntensitiesIdx; 
		
		int FUZZY_RANGE_A = (int)(GCD_FUZZY_RANGE_PERCENT*a);
		if (GCD_FUZZY_RANGE_MIN > FUZZY_RANGE_A)
			FUZZY_RANGE_A = GCD_FUZZY_RANGE_MIN;
		
		int FUZZY_RANGE_B = (int)(GCD_FUZZY_RANGE_PERCENT*b);
		if (GCD_FUZZY_RANGE_MIN > FUZZY_RANGE_B)
			FUZZY_RANGE_B = GCD_FUZZY_RANGE_MIN;
		
		int result = a;
		float error = Integer.MAX_VALUE;
		for (int da=-FUZZY_RANGE_A; da<=FUZZY_RANGE_A; da++)
			for (int db=-FUZZY_RANGE_B; db<=FUZZY_RANGE_B; db++) {
				int tempResult, divisor = 1;
				float tempError, gcdResult;
				
				gcdResult = findGCD(a + da, b + db);
				tempResult = Math.round(gcdResult/divisor);
				while (tempResult > Globals.FFT_IGNORE_FIRST_BINS_CNT) {
					tempError = 0;
					
					for (int i = 0; i < idxTopIntensities.length; i++) {
						int componentError = idxTopIntensities[i] % tempResult;
						// Distances beyond half the candidate are measured to the next multiple as
						// negative values, which squaring still counts.
						if (componentError<<1 > tempResult)
							componentError = componentError - tempResult;
						float componentErrorPercent = (float)componentError/tempResult;
						componentErrorPercent *= componentErrorPercent;
						tempError += componentErrorPercent;
					}
					
					if (tempError < error || (tempError == error && tempResult > result)) {
						result = tempResult; 
						error = tempError;
					}
					
					divisor++;
					tempResult = Math.round(gcdResult/divisor);
				}
			}
		return result;
	}	
	
	/**
	 * Refines the spacing of peaks a and b: the fuzzy GCD gives a candidate, and a held peak too
	 * far from its multiples can start a deeper search paired with that peak; a smaller spacing
	 * found there restarts the check. state is one object shared by all depths. Its result is set
	 * to a on entry and takes the candidate when the candidate finds harmonics in the spectrum not
	 * yet counted for a and its error stays within MAX_COMPONENT_ERROR of the stored error.
	 */
	public RE findFunkyGCD_v4(int a, int b, RE state, int depth, int cntAccountedComponents) {
		int tempResult;
		int tempError;
		int[] topIntensitiesIdx = mTopIntensitiesIdx;
		
		state.result = a;
		if (b == 0)
			return state;
		
        int addNewComponents;
		addNewComponents = addNewComponents(a, cntAccountedComponents);
		tempResult = findFuzzyGCD(a, b);
		tempError = 0;
		int cntAccountedComponentsNew = addNewComponents(tempResult, addNewComponents);
		
		// The tolerance is 5% of the candidate but at least FUZZY_RANGE_MIN, e.g. candidate 100
		// gives 5 when the minimum is 4, which allows squared errors up to 26.
		int FUZZY_RANGE = (int)(FUZZY_RANGE_MIN > FUZZY_RANGE_PERCENT*tempResult ? FUZZY_RANGE_MIN : FUZZY_RANGE_PERCENT*tempResult);
		int MAX_COMPONENT_ERROR = FUZZY_RANGE*FUZZY_RANGE + 1;
		for (int i = 0; i < topIntensitiesIdx.length && topIntensitiesIdx[i] != 0; i++) {
			int componentError = topIntensitiesIdx[i] % tempResult;
			if (componentError<<1 > tempResult)
				componentError = componentError - tempResult;
			componentError *= componentError;
			// Only peaks past the pair used at this depth may start a deeper search, and below
			// depth 0 only while the spacing still shrinks by more than MAX_COMPONENT_ERROR.
			if (componentError > MAX_COMPONENT_ERROR
					&& i > depth + 1
					&& (depth==0 || tempResult < a - MAX_COMPONENT_ERROR)
					) {
				RE stateNew;
				stateNew = findFunkyGCD_v4(tempResult, topIntensitiesIdx[i], state, depth+1, addNewComponents);
				if (stateNew.result < tempResult) {
					tempResult = stateNew.result;
					tempError = 0;	
					cntAccountedComponentsNew = addNewComponents(stateNew.result, addNewComponents);
					
					FUZZY_RANGE = (int)(FUZZY_RANGE_MIN > FUZZY_RANGE_PERCENT*tempResult ? FUZZY_RANGE_MIN : FUZZY_RANGE_PERCENT*tempResult);	
					MAX_COMPONENT_ERROR = FUZZY_RANGE*FUZZY_RANGE + 1;
					// With i = -1, the loop increment restarts the scan at peak 0, and the error
					// is reset for the new spacing.
					i = -1;
					continue;
				}
			}
			tempError += componentError;
		}

		if (cntAccountedComponentsNew > addNewComponents && (tempError < state.error + MAX_COMPONENT_ERROR) ) {
			state.result = tempResult;
			state.error = tempError;
		}
		
		return state;
	}
	
	/**
	 * Walks multiples of tempResult up to the usable spectrum or FFT_IGNORE_FREQ_ABOVE and finds
	 * the strongest bin within ±5% (at least FUZZY_RANGE_MIN) of each. That bin is appended to
	 * accountedComponents after the first cntAccCompBase entries if it passes significantIntensity
	 * and is not yet listed. The returned count minus cntAccCompBase is the number of new
	 * harmonics the spacing explains.
	 */
	public int addNewComponents(int tempResult, int cntAccCompBase) {
		int cntAccCompCurr = cntAccCompBase;
		float[] daBuff = AudioDataBuffer.buffIntensity;
		
		int idxLastBinToCheck = (int)(Globals.FFT_IGNORE_FREQ_ABOVE/Globals.FFT_BIN_FREQ_RANGE);
		if (cntUsableSpectrumBins < idxLastBinToCheck)
			idxLastBinToCheck = cntUsableSpectrumBins;
		
		int currSpectrumIdx;
		for (currSpectrumIdx = tempResult; currSpectrumIdx < idxLastBinToCheck; currSpectrumIdx += tempResult) {
			int FUZZY_RANGE = Math.round(FUZZY_RANGE_PERCENT*currSpectrumIdx);
			if (FUZZY_RANGE_MIN > FUZZY_RANGE)
				FUZZY_RANGE = FUZZY_RANGE_MIN;
			// find the local maximum around the expected harmonic
			int localMax = currSpectrumIdx, i;
			for (i=currSpectrumIdx - FUZZY_RANGE; i <= currSpectrumIdx + FUZZY_RANGE; i++) 
				if (daBuff[i] > daBuff[localMax])
					localMax = i;
			if (daBuff[localMax] > significantIntensity) {
				boolean isTracked = false;
				for (i = 0; i < cntAccCompCurr; i++)
					if (accountedComponents[i] == localMax) {
						isTracked = true;
						break;
					}
				if (!isTracked) {
					accountedComponents[cntAccCompCurr] = localMax;
					cntAccCompCurr++;
					// When the array is full, the count stays on its last slot, so later finds
					// overwrite that slot.
					if (cntAccCompCurr >= accountedComponents.length) {
						cntAccCompCurr--;
					}
				}
			}
		}
		
		return cntAccCompCurr;
		
	}
	
	/**
	 * Mutable result and error pair handed down the GCD recursion; deeper calls update this same
	 * object in place.
	 */
	public class RE {
		int result;
		int error;
				
		public RE(int r, int e) {
			result = r;
			error = e;
		}
	};
}
