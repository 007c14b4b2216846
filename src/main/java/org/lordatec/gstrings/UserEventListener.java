/*
 * Click listener for the three main buttons, each toggling between idle and an active state held
 * in Globals.refGStrings.mState. Starting either analyze mode disables the other buttons, locks
 * the tone gallery and sets GT running. It then turns on mic intensity updates, sends ADP a
 * fill-buffer message and clears the consumer's recent results, and sets ADC running last.
 * Stopping restores the buttons, resets the mic intensity to -1 and sends ADP a stop message. It
 * then pauses ADC before GT. Play builds a looping sine of the selected note in a static
 * AudioTrack, and the next click stops and releases it.
 */
package org.lordatec.gstrings;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Message;
import android.util.Log;
import android.view.View;

import org.lordatec.gstrings.engine.AudioDataConsumer;
import org.lordatec.gstrings.engine.AudioDataProducer;
import org.lordatec.gstrings.tyd.R;

public class UserEventListener implements View.OnClickListener {
	/**
	 * Non-null only between playSelectedNote and stopPlayback.
	 */
	AudioTrack	mTrack = null;
	public Message msg;
	/**
	 * Label saved on start and restored on stop; a single slot is enough because starting one mode
	 * disables the other buttons.
	 */
	public static String lastButtonText;
	
	@Override
	public void onClick(android.view.View v) {
		final int vId = v.getId();
		switch(vId) {
		
		case R.id.analyzeTarget:
			// Any state other than idle falls to default and stops analysis.
			switch(Globals.refGStrings.mState) {
			case Globals.APP_STATE_IDLE:
				Globals.refGStrings.mState = Globals.APP_STATE_ANALYZETONE;
				Globals.refGStrings.bPlayTarget.setEnabled(false);
				Globals.refGStrings.bAnalyzeAuto.setEnabled(false);
				lastButtonText = (String)Globals.refGStrings.bAnalyzeTarget.getText();
				Globals.refGStrings.bAnalyzeTarget.setText(R.string.bAnalyzeToneStop);
				Globals.refGStrings.mToneGallery.setCanScroll(false);
				// now start GT thread
				GStrings.GT.setGTState(Globals.GT_RUNNING);
				// now fill our Q and invalidate ourselves
				synchronized(Globals.micIntensityLock) { Globals.updateMicIntensity = true; }
				// The ADP handler message is obtained and sent while holding the producer's
				// msgLock.
				synchronized(AudioDataProducer.msgLock) {
					msg = Message.obtain(GStrings.ADP.mHandler, Globals.MSG_ADP_FILLBUFFER);
					msg.sendToTarget();
				}
				GStrings.ADC.clearLastFewResults();
				// open stifle! IMPORTANT! must be the last instruction
				GStrings.ADC.setADCState(Globals.ADC_RUNNING);
				break;
				
			default:
				// Stop order: UI first, then the intensity reset under its lock, then the ADP stop
				// message, then ADC paused before GT.
				Globals.refGStrings.mState = Globals.APP_STATE_IDLE;
				Globals.refGStrings.bPlayTarget.setEnabled(true);
				Globals.refGStrings.bAnalyzeAuto.setEnabled(true);
				Globals.refGStrings.bAnalyzeTarget.setText(lastButtonText);
				Globals.refGStrings.mToneGallery.setCanScroll(true);
				synchronized(Globals.micIntensityLock) {
					Globals.updateMicIntensity = false;
					Globals.hasRunSinceMicIntensityReset = false;
					Globals.micIntensity = Globals.micIntensityInitValue;
				}
			    synchronized(AudioDataProducer.msgLock) {
			    	msg = Message.obtain(GStrings.ADP.mHandler, Globals.MSG_ADP_STOP);
			    	msg.sendToTarget();
			    }
				// close stifle!
				GStrings.ADC.setADCState(Globals.ADC_PAUSED);
				GStrings.GT.setGTState(Globals.GT_PAUSED);
				// Zeroes the consumer's shared result slots from this side.
				clearLastFewResults();
				break;
			}
			break;

		case R.id.playTarget:
			switch(Globals.refGStrings.mState) {
			case Globals.APP_STATE_IDLE:
				Globals.refGStrings.mState = Globals.APP_STATE_PLAYTONE;
				Globals.refGStrings.bAnalyzeTarget.setEnabled(false);
				Globals.refGStrings.bAnalyzeAuto.setEnabled(false);
				lastButtonText = (String)Globals.refGStrings.bPlayTarget.getText();
				Globals.refGStrings.bPlayTarget.setText(R.string.bPlayToneStop);
				Globals.refGStrings.mToneGallery.setCanScroll(false);
				playSelectedNote();
				break;

			default:
				Globals.refGStrings.mState = Globals.APP_STATE_IDLE;
				Globals.refGStrings.bAnalyzeTarget.setEnabled(true);
				Globals.refGStrings.bAnalyzeAuto.setEnabled(true);
				Globals.refGStrings.bPlayTarget.setText(lastButtonText);
				Globals.refGStrings.mToneGallery.setCanScroll(true);
				stopPlayback();
				break;
			}
			break;
		case R.id.analyzeAuto:
			switch(Globals.refGStrings.mState) {
			case Globals.APP_STATE_IDLE:
				Globals.refGStrings.mState = Globals.APP_STATE_ANALYZEAUTO;
				Globals.refGStrings.bPlayTarget.setEnabled(false);
				Globals.refGStrings.bAnalyzeTarget.setEnabled(false);
				// The label is not saved here; the stop branch sets the fixed bAnalyzeAuto string
				// instead.
				Globals.refGStrings.bAnalyzeAuto.setText(R.string.bAnalyzeAutoStop);
				Globals.refGStrings.mToneGallery.setCanScroll(false);
				// now start GT thread
				GStrings.GT.setGTState(Globals.GT_RUNNING);
				// now fill our Q and invalidate ourselves
				synchronized(Globals.micIntensityLock) { Globals.updateMicIntensity = true; }
				synchronized(AudioDataProducer.msgLock) {
					msg = Message.obtain(GStrings.ADP.mHandler, Globals.MSG_ADP_FILLBUFFER);
					msg.sendToTarget();
				}
				GStrings.ADC.clearLastFewResults();
				// open stifle! IMPORTANT! must be the last instruction
				GStrings.ADC.setADCState(Globals.ADC_RUNNING);
				break;
				
			default:
				Globals.refGStrings.mState = Globals.APP_STATE_IDLE;
				Globals.refGStrings.bPlayTarget.setEnabled(true);
				Globals.refGStrings.bAnalyzeTarget.setEnabled(true);
				Globals.refGStrings.bAnalyzeAuto.setText(R.string.bAnalyzeAuto);
				Globals.refGStrings.mToneGallery.setCanScroll(true);
				synchronized(Globals.micIntensityLock) {
					Globals.updateMicIntensity = false;
					Globals.hasRunSinceMicIntensityReset = false;
					Globals.micIntensity = Globals.micIntensityInitValue;
				}
			    synchronized(AudioDataProducer.msgLock) {
			    	msg = Message.obtain(GStrings.ADP.mHandler, Globals.MSG_ADP_STOP);
			    	msg.sendToTarget();
			    }
				// close stifle!
				GStrings.ADC.setADCState(Globals.ADC_PAUSED);
				GStrings.GT.setGTState(Globals.GT_PAUSED);
				clearLastFewResults();
				break;
			}
			break;
		}
	}
	

	/**
	 * Writes TONE_MEASURED_INITVALUE (0) into each of the first TRACKED_RESULT_CNT slots of the
	 * consumer's static array.
	 */
	public void clearLastFewResults() {
		for( int i = 0; i < AudioDataConsumer.TRACKED_RESULT_CNT; i++ ) {
			AudioDataConsumer.mLastFewResults[i] = Globals.TONE_MEASURED_INITVALUE;
		}
	}

	public void playSelectedNote() {
		// Playback always uses 11025 Hz, whatever BUFF_SAMPLE_RATE holds.
		int idx = 0, sampling_rate = Globals.BUFF_SAMPLE_RATE_11K;

		// tones[] starts at a, the selection list at c: shift it, and a, a# and b go one block of 12 higher
		idx = Globals.PREF_OCTAVE * 12 + 36 + ((Globals.toneListSelected+3) % 12);
		// Example: PREF_OCTAVE 1 and toneListSelected 9 (a) give 12+36+0 = 48, then +12 = 60,
		// which is 880 Hz. With c (0): 12+36+3 = 51, which is 523.3 Hz.
		if( Globals.toneListSelected>=9 )
			idx += 12;

		final float target_freq = Globals.tones[idx];
		// Samples per period, rounded to tenths. For 880 Hz: 11025×10/880 = 125.28, which rounds
		// to 125, so the period is 12.5 samples with tenths digit 5.
		final float cntSamplesOfWave = (float)Math.round( sampling_rate*10/target_freq ) / 10;
		final int cntSamplesOfWaveTenths = Math.round( sampling_rate*10/target_freq ) % 10;
		final short Amplitude = 0x7fff; // max amplitude
		int minBuffSize = AudioTrack.getMinBufferSize(
							sampling_rate,
						    AudioFormat.CHANNEL_CONFIGURATION_MONO,
						    AudioFormat.ENCODING_PCM_16BIT
						  );

		// calculate a buffersize which will roughly close the WAV and does not have (too much) noise inside
		int step = lcm(cntSamplesOfWaveTenths,10), buffSize=0;
		// For 880 Hz, lcm(5,10) = 10, so K grows in steps of 10 periods (10 × 12.5 = 125 samples),
		// keeping whole waves. A tenths digit of 0 gives lcm 0, which is replaced by 1.
		if( step == 0 ) step = 1; // if 0, then set 1 else the loop below would never end

		int K = step;
		// Takes the smallest multiple of step periods that is not below minBuffSize.
		while( K*cntSamplesOfWave < minBuffSize )
			K += step;
		buffSize = (int)(K*cntSamplesOfWave);
		// Compares the phase at the buffer end with the next sample: if that sample is higher but
		// still negative, one extra sample is kept.
		final float sinAtEnd = (float)Math.sin( 2*Math.PI*buffSize / cntSamplesOfWave);
		final float sinAfterEnd = (float)Math.sin( 2*Math.PI*(buffSize+1) / cntSamplesOfWave);
		// ensure last sample is not < 0 and is marked by an increasing value
		if( sinAfterEnd > sinAtEnd && sinAfterEnd < 0 )
			buffSize++;

		final short[] sound = new short[buffSize];
		// The buffer is given in bytes, two per 16-bit sample.
		mTrack = new AudioTrack(
							AudioManager.STREAM_MUSIC,
							sampling_rate,
						    AudioFormat.CHANNEL_CONFIGURATION_MONO,
						    AudioFormat.ENCODING_PCM_16BIT,
						    sound.length*2 ,
						    AudioTrack.MODE_STATIC);
		final int state = mTrack.getState();
		// a static track reports STATE_NO_STATIC_DATA until it is written
		if( state == AudioTrack.STATE_UNINITIALIZED ) {
			Log.i("AUDIOTRACK","Initialization failed!");
		}
		// Sample i = 32767 × sin(2πi / period).
		for( int i = 0; i < sound.length; i++ )
			sound[i] = (short)(Amplitude*Math.sin( 2*Math.PI*i / cntSamplesOfWave ));

		final int written = mTrack.write(sound, 0, sound.length);
		switch( written ) {
		case AudioTrack.ERROR_INVALID_OPERATION:
			Log.i("PLAYBACK","ERROR_INVALID_OPERATION");
			break;
		case AudioTrack.ERROR_BAD_VALUE:
			Log.i("PLAYBACK","ERROR_BAD_VALUE");
			break;
		default:
			break;
		}
		// A loop count of -1 repeats frames 0 to the end until stopPlayback.
		if( mTrack.setLoopPoints(0, sound.length, -1) != AudioTrack.SUCCESS )
			Log.i("PLAYBACK", "ERROR: Couldnt set loop!");
		mTrack.setStereoVolume(0.8f, 0.8f);
	    mTrack.play();
	}

	/**
	 * Requires a preceding playSelectedNote, because it dereferences mTrack.
	 */
	public void stopPlayback() {
		mTrack.stop();
		mTrack.release();
		mTrack = null;
	}

	/**
	 * Euclid's algorithm: gcd(5,10) gives a=10, b=5, then a=5, b=0, so 5.
	 */
	public int gcd(int a, int b) {
		while (b != 0) {
			final int t = b;
			b = a % b;
			a = t;
		}
		return a;
	}

	public int lcm(int a, int b)
	{
		// Divides before multiplying to keep the product small: lcm(5,10) = 10 × (5/5) = 10. Any
		// zero argument gives 0.
		return Math.abs(b) * (Math.abs(a) / gcd( a, b));
	}

}
