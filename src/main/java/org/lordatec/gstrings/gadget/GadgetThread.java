package org.lordatec.gstrings.gadget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Message;
import android.view.SurfaceHolder;

import org.lordatec.gstrings.Globals;
import org.lordatec.gstrings.tyd.R;

/**
 * Renders the tuner gauge onto a SurfaceHolder on its own thread. Static layers are cached in
 * bitmaps, each copying the one before it: background, then arc, then labels and arc. Each frame
 * only redraws the readout, the mic bars, the needle and the pivot on top.
 */
public class GadgetThread extends Thread {
	/**
	 * Needle length in px. It is set by setupTrigonometry and is shorter than the scale radius mR,
	 * so the tip stays inside the marks.
	 */
	static float rS;
	// needle move speed
	private static final int MIN_SPEED = 0; // distance units


	
	// padding: left = right (/2)
	private static final int GADGET_PADDING_SIDE = (int) (Globals.LCD_DIP_SCALING_FACTOR * 10 + 0.5f);
	private static int GADGET_PADDING_TOP;
	private static int GADGET_PADDING_BOTTOM;

	private static int SKIN_INTENSITY_OFF_COLOR;
	private static int SKIN_BG_COLOR;
	private static int SKIN_PAINT_COLOR;
	private static int SKIN_SHADOW_COLOR;

	// combining values
	private static int gadgetWidth = 0;
	private static int gadgetHeight = 0;
	private static int centDistanceTarget;
	private static int centDistanceMeasured;
	// the displayed tone index
	public static int displayedToneIdx;

	// the background
	Bitmap bmpBackground;
	Canvas bmpBackgroundCanvas;
	// the arc on the background
	Bitmap bmpArc;
	Canvas bmpArcCanvas; // from background to arc
	// the labels and the arc on the background
	Bitmap bmpLabelsAndArc;
	Canvas bmpLabelsAndArcCanvas; // from arc to labels and arc
	// the intentisy
	Bitmap bmpIntensity;
	Canvas bmpIntensityCanvas;
	private static int mMicX;
	private static int mMicY;

	// the dirty rectangle of the needle
	private static Rect rNeedle = new Rect();

	// paints
	private static Paint mArmPaint; // to draw
	private static Paint mArcPaint;
	private static float mAnchorX; // anchor (lift) final coordinates
	private static float mAnchorY;
	private static int SKIN_ANCHOR_HALFHEIGHT;
	private static int SKIN_ANCHOR_HALFWIDTH;
	private static float mR; // R; in px to move
	private static float maxA; // half of the scale angle, in radians
	private Bitmap whichAnchor;
	private Paint whichTextPaint;
	private Bitmap mBmpSeparatorScaled;

	// Constants:
	private static final float mMarkSmall = (int) (6 * Globals.LCD_DIP_SCALING_FACTOR + 0.5f); // scale marks + end point of arc
	private static final float mMarkLarge = (int) (11 * Globals.LCD_DIP_SCALING_FACTOR + 0.5f); // scale marks + end point of arc
	private static final float mMarkSmallOffs = (int) (1 * Globals.LCD_DIP_SCALING_FACTOR + 0.5f); // small mark starts with an offset

	private static final int ARC_LABEL_TEXT_SIZE = (int) (12 * Globals.LCD_DIP_SCALING_FACTOR + 0.5f);
	private static final int ARC_LABEL_PADDING = (int) (5 * Globals.LCD_DIP_SCALING_FACTOR + 0.5f);
	private static int RESULT_TEXT_SIZE = (int) (20 * Globals.LCD_DIP_SCALING_FACTOR + 0.5f);

	
	private static float RESULT_TEXT_DISTANCE_RATIO = 0.7f;
	// the distance from the result text in Y
	private static int BMP_MIC_OFFSET_FORM_RESULT_TEXT = (int) (5 * Globals.LCD_DIP_SCALING_FACTOR + 0.5f);
	// Width of the scale:
	private static int BMP_MIC_SCALE_SIZE = 12; //We assume that (scale size modulo 2 == 0)!
	/**
	 * The first 4 of the 12 bars on each side fill up to micIntensityThreshold. The remaining 8
	 * scale against PREF_INTENSITY_MAX.
	 */
	private static int BMP_MIC_SCALE_THRESHOLD = 4; //How many scale bars are below the intensity threshold
	// Height of the scale:
	private static int BMP_MIC_BARS_HEIGHT = (int) (10 * Globals.LCD_DIP_SCALING_FACTOR + 0.5f); //We assume that (bar height modulo 2 == 0)!

	private static Bitmap mAnchorBmp;
	private static Bitmap mAnchorBmpOn;
	private static Bitmap mAnchorBmpRed;
	private static Bitmap mAnchorBmpRedOn;
	private static Bitmap mAnchorBmpApricotOn;
	private static Bitmap mBmpSeparatorOrig;

	// calculated values
	private static int scaledDistanceNeedle; // current needle position
	private static int scaledDistanceTarget; // position the needle moves to
	
	// the number of semitones on the scale 
	private static int SEMITONES_ON_SCALE = 4;
	// how many markers are used between the notes (labels)
	private static int MARKERS_BETWEEN_SEMITONES = 10;
	// how many intervals (canvas pixels lengths: 1, 2, 3, ....) are between the markers
	private static int NEEDLE_INTERVALS_BETWEEN_MARKERS = 10;

	private static float SEMITONES_ON_HALF_SCALE = SEMITONES_ON_SCALE/ 2.0f;
	/**
	 * With the defaults this is 100 / (10 * 10) = 1 cent per needle step, HALF_STEPS = 2 * 10 * 10
	 * = 200, and IDX_SHIFTED_5_CENT = 5. setupScaleRange recomputes all of these.
	 */
	private static float PITCH_CENTS_PER_INTERVAL = 100.0f /(MARKERS_BETWEEN_SEMITONES * NEEDLE_INTERVALS_BETWEEN_MARKERS);
	// needle steps
	private static int HALF_STEPS = (int)(SEMITONES_ON_HALF_SCALE * MARKERS_BETWEEN_SEMITONES * NEEDLE_INTERVALS_BETWEEN_MARKERS);
	// needle steps threshold for 5 cents mark:
	private static int IDX_SHIFTED_5_CENT = (int)(5.0f / PITCH_CENTS_PER_INTERVAL);

	private static float[] sinScaleArc;
	private static float[] cosScaleArc;
	private static int[] nonLinearScaleMap;

	static RectF r = new RectF();
	static Path p = new Path();
	static char[] measuredChars = new char[8];
	/**
	 * Carried over between frames so the needle accelerates and decelerates instead of jumping.
	 */
	private static int lastSpeed = 0;

	private static int MAX_PARABOLIC_SPEED_COMPONENT = 15;
	private static int MAX_SPEED_STRETCH_COMPONENT = 9;
	private static short[] speedTable = null;

	static int halfResultTextWidh;

	// needle dirty drawing
	Message msg;
	public int leftDirty;
	public int rightDirty;
	public int topDirty;
	public int bottomDirty;
	int textY, needleY, needleX;

	/*******************************************************************************/

	private static Paint mMicScaleOnPaint;
	private static Paint mMicScaleOffPaint;
	private static Paint mArcTextPaint;
	private static Paint mResultTextPaint;
	private static Paint mResultTextPaintOn;
	
	private static int lastMicScaleBarsDisplayed = 0;	
	private static int[] MIC_INTENSITY_BARS_X_LEFT = new int[BMP_MIC_SCALE_SIZE];
	private static int[] MIC_INTENSITY_BARS_X_RIGHT = new int[BMP_MIC_SCALE_SIZE];

	/**
	 * Loads the static bitmaps and sets up the paints of the gauge.
	 */
	public static void initStaticMembers() {

		// Must run before setSkin, which colors these paints, and before onMeasureChange, which
		// measures text with mResultTextPaint.
		final Resources res = Globals.refGStrings.getResources();

		GadgetThread.mAnchorBmp = BitmapFactory.decodeResource(res, R.drawable.anchor);
		GadgetThread.mAnchorBmpOn = BitmapFactory.decodeResource(res, R.drawable.anchor_on);
		GadgetThread.mAnchorBmpRed = BitmapFactory.decodeResource(res, R.drawable.anchor_red);
		GadgetThread.mAnchorBmpRedOn = BitmapFactory.decodeResource(res, R.drawable.anchor_on_red);
		GadgetThread.mAnchorBmpApricotOn = BitmapFactory.decodeResource(res, R.drawable.anchor_on_apricot);
		GadgetThread.mBmpSeparatorOrig = BitmapFactory.decodeResource(res, R.drawable.divider_horizontal_dark);
		//Setup measured tone caption once and reuse the array:
		GadgetThread.measuredChars[7] = 'z';
		// Slots 5..7 always hold " Hz". Slot 3 is rewritten per frame, because readouts of 1000 Hz
		// and above put a digit there.
		GadgetThread.measuredChars[6] = 'H';
		GadgetThread.measuredChars[5] = ' ';
		GadgetThread.measuredChars[3] = '.';
		
		// The arm (aka needle) of the gauge
		GadgetThread.mArmPaint = new Paint();
		GadgetThread.mArmPaint.setStrokeWidth(3.0f);
		GadgetThread.mArmPaint.setAntiAlias(true);
		//** Mic intensity paints *******************************************/
		//ON paint
		GadgetThread.mMicScaleOnPaint = new Paint();
		GadgetThread.mMicScaleOnPaint.setStrokeWidth(1.0f);
		GadgetThread.mMicScaleOnPaint.setAntiAlias(false);
		//OFF paint
		GadgetThread.mMicScaleOffPaint = new Paint();
		GadgetThread.mMicScaleOffPaint.setStrokeWidth(1.0f);
		GadgetThread.mMicScaleOffPaint.setAntiAlias(false);
		//*****************************************************************/
		// The scale (the marks around the dial)
		GadgetThread.mArcPaint = new Paint();
		GadgetThread.mArcPaint.setStrokeWidth(3.0f);
		GadgetThread.mArcPaint.setAntiAlias(true);
		// The scale captions (paint for C, D, E, ...)
		GadgetThread.mArcTextPaint = new Paint();
		GadgetThread.mArcTextPaint.setAntiAlias(true);
		GadgetThread.mArcTextPaint.setTextSize(ARC_LABEL_TEXT_SIZE);
		GadgetThread.mArcTextPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		GadgetThread.mArcTextPaint.setTextAlign(Paint.Align.CENTER);
		// paint for the result tone
		GadgetThread.mResultTextPaint = new Paint();
		GadgetThread.mResultTextPaint.setAntiAlias(true);
		GadgetThread.mResultTextPaint.setTextSize(RESULT_TEXT_SIZE);
		GadgetThread.mResultTextPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		GadgetThread.mResultTextPaint.setTextAlign(Paint.Align.LEFT);
		// "hot", on paint (for the result tone)
		GadgetThread.mResultTextPaintOn = new Paint();
		GadgetThread.mResultTextPaintOn.setStrokeWidth(3.0f);
		GadgetThread.mResultTextPaintOn.setAntiAlias(true);
		GadgetThread.mResultTextPaintOn.setTextSize(RESULT_TEXT_SIZE);
		GadgetThread.mResultTextPaintOn.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		GadgetThread.mResultTextPaintOn.setTextAlign(Paint.Align.LEFT);
	}

	// the state of the gauge
	public Integer mState = new Integer(0);
	private SurfaceHolder refHolder;
	private final Object refHolderLock = new Object();

	boolean drawingInitialized = false;

	public final Object lock = new Object();
	public boolean waitForStateChange = false;
	public static boolean activityPaused;
	public boolean surfaceAvailable = false;

	/**
	 * The holder is swapped under refHolderLock, so the draw loop never locks one holder and posts
	 * to another.
	 */
	public GadgetThread(SurfaceHolder holder) {
		synchronized (this.refHolderLock) {

			this.refHolder = holder;

		}
	}

	public void setSurfaceHolder(SurfaceHolder holder) {
		synchronized (this.refHolderLock) {
			this.refHolder = holder;
		}
	}

	/* Sets up the dimensions and redraws the cached bitmaps.
	 * This is called whenever the underlying View component is resized, as when the device switches
	 * from portrait to landscape.
	 */
	public void onMeasureChange(int width, int height) {
		gadgetWidth = width;
		gadgetHeight = height;
		// For example, a height of 400 px gives 20 px of padding above and below.
		GADGET_PADDING_TOP = (int) (gadgetHeight * 0.05);
		GADGET_PADDING_BOTTOM = (int) (gadgetHeight * 0.05);
		mAnchorX = gadgetWidth / 2;
		// The pivot sits centred at the bottom. SKIN_ANCHOR comes from setSkin, which therefore
		// has to run before this.
		mAnchorY = gadgetHeight - SKIN_ANCHOR.getHeight() / 2 - GADGET_PADDING_BOTTOM; // bottom center
																						
		// The readout is always 8 chars wide, so this sample string fixes its width once for the
		// readout, the mic bitmap and the dirty rectangle.
		GadgetThread.halfResultTextWidh = (int) (GadgetThread.mResultTextPaint.measureText("123.4 Hz") / 2f);
		// init all sub-methods for the needle calculations
		setupScaleRange(Globals.PREF_SCALE_RANGE);
		// Order matters: the scale range sets HALF_STEPS, which sizes the trig and nonlinear
		// tables, and setupTrigonometry sets mR and rS used just below.
		setupTrigonometry();
		setupNonlinearScale();
		// The readout baseline sits 70% of the needle length above the pivot.
		this.textY = (int) (mAnchorY - RESULT_TEXT_DISTANCE_RATIO * rS);
		GadgetThread.mMicY = (int) (mAnchorY - RESULT_TEXT_DISTANCE_RATIO * rS + BMP_MIC_OFFSET_FORM_RESULT_TEXT);
		GadgetThread.mMicX = (int) (mAnchorX - halfResultTextWidh);
		
		/* The bitmaps that are drawn into the view.
		 * 
		 * All drawing on the SurfaceView is done to Bitmaps, which are drawn into the View's
		 *  Canvas.  */
		bmpBackground = Bitmap.createBitmap(gadgetWidth, gadgetHeight, Bitmap.Config.RGB_565);
		// Odd width, so the centre line of the mic scale has the same number of columns on each
		// side.
		bmpIntensity = Bitmap.createBitmap(GadgetThread.halfResultTextWidh*2+1, BMP_MIC_BARS_HEIGHT, Bitmap.Config.RGB_565);
		bmpArc = Bitmap.createBitmap(gadgetWidth, gadgetHeight, Bitmap.Config.RGB_565);
		bmpLabelsAndArc = Bitmap.createBitmap(gadgetWidth, gadgetHeight, Bitmap.Config.RGB_565);
		this.mBmpSeparatorScaled = Bitmap.createScaledBitmap(GadgetThread.mBmpSeparatorOrig, gadgetWidth, 1, true);
		//Setup the canvases that attach to the bitmaps
		bmpBackgroundCanvas = new Canvas();
		bmpBackgroundCanvas.setBitmap(bmpBackground);

		bmpIntensityCanvas = new Canvas();
		bmpIntensityCanvas.setBitmap(bmpIntensity);

		bmpArcCanvas = new Canvas();
		bmpArcCanvas.setBitmap(bmpArc);

		bmpLabelsAndArcCanvas = new Canvas();
		bmpLabelsAndArcCanvas.setBitmap(bmpLabelsAndArc);

		/*
		 * Once the bitmaps are set with the canvases, we can draw the default drawing to them.
		 * These methods will not do any actual drawing other than to the Bitmap that the
		 *  Canvas is linked to. In order to render directly to the View's canvas, we use lockCanvas().
		 *  See paintOnce() */
		drawBmpBackground();
		drawBmpIntensity();
		drawBmpArc();
		drawBmpLabelsAndArc();

		drawingInitialized = true;
	}

	@Override
	public void run() {
		Rect rUnion = new Rect();
		// Only state 2 ends the loop.
		while (this.mState != Globals.GT_QUITTING) {

			// pause the animation while a state change is pending
			if (waitForStateChange) {
				try {
					Thread.sleep(Globals.GADGET_UPDATE_NEEDLE_MS);
				} catch (InterruptedException e) {

				}
				// While a state change is pending the loop holds no monitor, so setGTState can
				// take mState.
				continue;
			}

			// For each state, we perform the drawing for that state once, then sleep.
			synchronized (this.mState) {
				switch (this.mState) {
				case Globals.GT_PAUSED:
					// while the needle rests on its target, wait for something to change the
					// state, then loop around again.
					if ((scaledDistanceTarget == scaledDistanceNeedle)) {

						// The loop blocks only after at least one frame has been drawn since the
						// mic reset, or while the bitmaps do not exist yet. Otherwise it draws one
						// frame so the mic bars clear.
						if (Globals.hasRunSinceMicIntensityReset || !drawingInitialized) {
							try {
								synchronized (lock) {
									// The flag is checked under lock: if setGTState already raised
									// it, its notify has passed and waiting here would hang.
									if (!waitForStateChange)
										lock.wait();
								}
							} catch (InterruptedException e) {

							}
							break;
						}
						// draw one more frame after the mic intensity reset
						Globals.hasRunSinceMicIntensityReset = true;
						GadgetThread.lastMicScaleBarsDisplayed = 0;
					}
					if (activityPaused) {
						break;
					}
					// falls through: draw a frame
				case Globals.GT_RUNNING:
					boolean needFullRedraw = redrawLabels();

					if (needFullRedraw) {
						drawBmpLabelsAndArc();
						GadgetThread.displayedToneIdx = Globals.toneIdxSelected;
					} else {
						// This must be taken before computeNeedleDraw overwrites rNeedle with the
						// new position.
						rUnion.set(GadgetThread.rNeedle);
					}

					computeNeedleDraw();

					// do the actual drawing to the canvas
					synchronized (this.refHolderLock) {
						Canvas canvas;

						if (needFullRedraw) {
							canvas = this.refHolder.lockCanvas();
						} else {
							/* do partial re-draw, but don't forget to paint above the needle's previous position */
							rUnion.union(GadgetThread.rNeedle);
							// The union covers both the old and the new needle, so the old one is
							// painted over with the cached layer.
							canvas = this.refHolder.lockCanvas(rUnion);
						}

						// lockCanvas returns null while the surface is not ready, and the frame is
						// then skipped.
						if (canvas != null) {
							// The whole cached layer is drawn, but a partial lockCanvas clips it
							// to rUnion.
							canvas.drawBitmap(GadgetThread.this.bmpLabelsAndArc, 0, 0, null);
							this.drawComponents(canvas);
							this.refHolder.unlockCanvasAndPost(canvas);
						}
					} // eof_sync_surface_holder_lock
					break;
				// The thread stays idle until setGTState or paintOnce notifies lock.
				case Globals.GT_HALTED: // settings change: suspend the thread
					try {
						synchronized (lock) {
							if (!waitForStateChange)
								lock.wait();
						}
					} catch (InterruptedException e) {

					}
					break;
				}
			} // synchronized_this.mState

			try {
				Thread.sleep(Globals.GADGET_UPDATE_NEEDLE_MS);
			} catch (InterruptedException e) {

			}
		}
	}

	/*
	 * Our changing state is triggered by doing: 0 = still and no movement 1 = moving 2 = cleanup 3 = settings changed (pref menu)
	 */
	public void setGTState(int state) {

		// The run loop may be blocked in lock.wait while still holding mState's monitor. This
		// first notify releases it so the next block can enter.
		synchronized (this.lock) {
			waitForStateChange = true;
			this.lock.notify();
		}

		synchronized (this.mState) {
			this.mState = state;
		}

		// Clearing the flag lets the loop draw again, and the notify wakes it if it went back to
		// waiting.
		synchronized (this.lock) {
			waitForStateChange = false;
			this.lock.notify();
		}
	}

	/**
	 * Draws the gauge once to the canvas. We don't have to wait for the thread's cycle so a call to this may be more
	 * efficient.
	 */
	public void paintOnce() {
		synchronized (this.refHolderLock) {
			if (this.surfaceAvailable) {
				Canvas canvas = this.refHolder.lockCanvas();
				if (canvas != null) {
					if (redrawLabels()) {
						drawBmpLabelsAndArc();
						GadgetThread.displayedToneIdx = Globals.toneIdxSelected;
					}
					computeNeedleDraw();
					canvas.drawBitmap(bmpLabelsAndArc, 0, 0, null);
					drawComponents(canvas);
					this.refHolder.unlockCanvasAndPost(canvas);
				}
			}
		}

		// Wakes the draw loop from its idle wait after an external paint.
		synchronized (this.lock) {
			this.lock.notify();
		}
	}

	private boolean redrawLabels() {
		final int globalsTonesLength = Globals.tones.length;
		float refToneMeasured = Globals.toneMeasured; //caching purpose 
		
		// pitchCents is indexed in tenths of Hz, so 440.0 Hz reads index 4400. Pitches outside the
		// tone table are pinned just past either end.
		if (refToneMeasured > Globals.tones[globalsTonesLength - 1]) { //above the highest tone
			GadgetThread.centDistanceMeasured = Globals.pitchCents[(int) (Globals.tones[globalsTonesLength - 1] * 10)] + 1;
		} else if (refToneMeasured < Globals.tones[0]) { //below the lowest tone
			GadgetThread.centDistanceMeasured = 0;
		} else {
			GadgetThread.centDistanceMeasured = Globals.pitchCents[(int) (refToneMeasured * 10)];
		}
        
		/* In auto tuner state the selected tone follows the measured one. */
		if(Globals.refGStrings.mState == Globals.APP_STATE_ANALYZEAUTO) {
			if(centDistanceMeasured != 0) {
				// For example, 1475 cents gives 275, then 2 + 1 (75 > 50) + 9 = 12, which is 0
				// after % 12. A remainder of exactly 50 rounds down.
				int newSelection = GadgetThread.centDistanceMeasured % 1200; //to retrieve the fractioned octave, in cents: 0 t0 1199 cents
				newSelection = (((newSelection/100) + (newSelection%100 > 50? 1:0)) + 9) // + 9 to transpose to C (from A); (+ 1 if > 0.5 semitones)
						%12; // a uniform (0 to 11) index over semitones, independent of the octave
				
				if(newSelection != Globals.toneListSelected) {
					Globals.toneListSelected = newSelection;
					// let the UI thread present the newly selected tone
					this.msg = Message.obtain(Globals.refGStrings.mGadgetReDrawHandler, Globals.MSG_GALLERY_SELECT);
					this.msg.sendToTarget();
				}			
			}
		}
		
		// List entry 0 maps to index 3, and entry 9 maps to index 0.
		Globals.toneIdxSelected = (Globals.toneListSelected + 3) % 12; // list selection to tone index
		
		// preparing the selected note: move it to the measured octave
		if(GadgetThread.centDistanceMeasured > 1200) {
			// Each index counts as 100 cents here. For example, index 3 at 2750 cents gives (2750
			// - 300) / 1200 = 2 octaves, so index 27.
			Globals.toneIdxSelected += ((GadgetThread.centDistanceMeasured - 
					Globals.toneIdxSelected * 100)/1200)*12;
		}
		
		// Keeps enough tones on each side to fill the half-scale labels.
		if (Globals.toneIdxSelected < SEMITONES_ON_HALF_SCALE) {
			Globals.toneIdxSelected += 12; // label 0 exists
		}
		if (Globals.toneIdxSelected >= (globalsTonesLength - SEMITONES_ON_HALF_SCALE)) {
			Globals.toneIdxSelected -= 12; // label max exists
		}
		// more than half an octave above the selected tone: take the next octave
		if ( (Globals.toneIdxSelected + 12) < (globalsTonesLength - SEMITONES_ON_HALF_SCALE) && 
				(GadgetThread.centDistanceMeasured - 
						Globals.pitchCents[(int)(Globals.tones[Globals.toneIdxSelected] * 10)] > 600)) {
			// 600 cents is half an octave, so the nearer octave of the same note wins.
			Globals.toneIdxSelected += 12;
		}

		// Signed: negative values put the needle left of centre.
		GadgetThread.centDistanceTarget = GadgetThread.centDistanceMeasured
				- Globals.pitchCents[(int) (Globals.tones[Globals.toneIdxSelected] * 10)];

		// if the index to be selected has changed, then we need to perform
		// full redrawLabels of the labels, if not, then only the needle is moved.
		return (Globals.toneIdxSelected != GadgetThread.displayedToneIdx);

	}

	// Formats the measured frequency and calculates the needle position and its dirty rectangle
	void computeNeedleDraw() {
		int measuredInteger, idxAbsScaledDistanceNeedle;
		
		float refToneMeasured = Globals.toneMeasured; //caching purpose
		
		// Fixed width with leading zeros: 440.0 gives "440.0 Hz" and 82.4 gives "082.4 Hz". Digits
		// above the thousands place are dropped.
		if(refToneMeasured < 1000) {
			measuredInteger = (int) (refToneMeasured*10);
			GadgetThread.measuredChars[4] = (char) (measuredInteger%10 + '0'); //one decimal digit is enough
			measuredInteger /= 10;
			// Restores the point that the branch for 1000 Hz and above overwrites.
			GadgetThread.measuredChars[3] = '.';
			GadgetThread.measuredChars[2] = (char) (measuredInteger%10 + '0'); //Unit digit is always present
			measuredInteger /= 10;
			GadgetThread.measuredChars[1] = (char) (measuredInteger%10 + '0'); // tens digit
			measuredInteger /= 10;
			GadgetThread.measuredChars[0] = (char) (measuredInteger%10 + '0');
			measuredInteger /= 10;
		} else {
			// For example, 1234.5 gives "1234. Hz".
			measuredInteger = (int) refToneMeasured;
			GadgetThread.measuredChars[4] = '.';
		    GadgetThread.measuredChars[3] = (char) (measuredInteger%10 + '0'); //Unit digit is always present
		    measuredInteger /= 10;
		    GadgetThread.measuredChars[2] = (char) (measuredInteger%10 + '0'); // tens digit
		    measuredInteger /= 10;
		    GadgetThread.measuredChars[1] = (char) (measuredInteger%10 + '0');
		    measuredInteger /= 10;
		    GadgetThread.measuredChars[0] = (char) (measuredInteger%10 + '0');
		    measuredInteger /= 10;
		}
	    
		// The dirty width is whichever is wider, the readout or the pivot bitmap.
		if(GadgetThread.SKIN_ANCHOR_HALFWIDTH < GadgetThread.halfResultTextWidh) {
    		this.leftDirty = (int) GadgetThread.mAnchorX - GadgetThread.halfResultTextWidh;
    		this.rightDirty = (int) GadgetThread.mAnchorX + GadgetThread.halfResultTextWidh;
    	} else {
    		this.leftDirty = (int) GadgetThread.mAnchorX - GadgetThread.SKIN_ANCHOR_HALFWIDTH;
    		this.rightDirty = (int) GadgetThread.mAnchorX + GadgetThread.SKIN_ANCHOR_HALFWIDTH;    	
    	}
    	// The readout's top is approximated as its baseline minus the text size.
    	this.topDirty = 	 this.textY - GadgetThread.RESULT_TEXT_SIZE; 
		this.bottomDirty = (int) (GadgetThread.mAnchorY + GadgetThread.SKIN_ANCHOR_HALFHEIGHT);
			
		// calculate whether we need to move from the current value to the
		// next...
		idxAbsScaledDistanceNeedle = (int) (Math.abs(GadgetThread.centDistanceTarget) / GadgetThread.PITCH_CENTS_PER_INTERVAL);
		// Off-scale pitches clamp to the last map entry, which is HALF_STEPS + 1. That pins the
		// needle one step past the end mark.
		if(idxAbsScaledDistanceNeedle >= GadgetThread.nonLinearScaleMap.length) {
			idxAbsScaledDistanceNeedle = GadgetThread.nonLinearScaleMap.length - 1 ;
		}
		idxAbsScaledDistanceNeedle = GadgetThread.nonLinearScaleMap[idxAbsScaledDistanceNeedle]; //take the steps index
		// The map holds magnitudes only, so the sign is reapplied here.
		GadgetThread.scaledDistanceTarget = (GadgetThread.centDistanceTarget < 0)?(-idxAbsScaledDistanceNeedle):idxAbsScaledDistanceNeedle;

		/* The speed is the change in position during the last update; the target speed
		 * is looked up from the remaining distance.
		 */

		idxAbsScaledDistanceNeedle = Math.abs(GadgetThread.scaledDistanceTarget - GadgetThread.scaledDistanceNeedle);
		// speedTable ends at HALF_STEPS - 1, so longer remaining distances use its last speed.
		if(idxAbsScaledDistanceNeedle >= GadgetThread.speedTable.length) {
			idxAbsScaledDistanceNeedle = GadgetThread.speedTable.length - 1 ;
		}
		int targetSpeed = GadgetThread.speedTable[idxAbsScaledDistanceNeedle];

		/* 
	     * The speed approaches the target speed in steps of 2.
	     */
		if (GadgetThread.lastSpeed < targetSpeed) {
			GadgetThread.lastSpeed +=  2;
		} else if (GadgetThread.lastSpeed > targetSpeed) {
			GadgetThread.lastSpeed -=  2;
		}

		// The speed never goes negative, so direction comes only from the comparison below.
		if (GadgetThread.lastSpeed < 0) {
			GadgetThread.lastSpeed = 0;
		}

		/* do not overshoot the target */
		if (idxAbsScaledDistanceNeedle <= GadgetThread.lastSpeed) {
			// The needle lands exactly on the target, so the equality test in state 0 can trigger
			// the idle wait.
			GadgetThread.lastSpeed = idxAbsScaledDistanceNeedle;
		}

		// at this point
		if (GadgetThread.scaledDistanceTarget < GadgetThread.scaledDistanceNeedle) {
			GadgetThread.scaledDistanceNeedle -= GadgetThread.lastSpeed;
		} else {
			GadgetThread.scaledDistanceNeedle += GadgetThread.lastSpeed;
		}

		/*
		 * Calculates the needle position from the precomputed sinScaleArc and cosScaleArc tables.
		 */
		idxAbsScaledDistanceNeedle = Math.abs(GadgetThread.scaledDistanceNeedle);
		// Both tables have HALF_STEPS + 2 entries.
		if(idxAbsScaledDistanceNeedle >= GadgetThread.sinScaleArc.length) {
			idxAbsScaledDistanceNeedle = GadgetThread.sinScaleArc.length - 1;
		}
		// The tables cover one half of the scale; the left half mirrors them in x.
		if(GadgetThread.scaledDistanceNeedle > 0) {
			this.needleX = (int) (GadgetThread.mAnchorX + GadgetThread.sinScaleArc[idxAbsScaledDistanceNeedle] * GadgetThread.rS);
		} else {
			this.needleX = (int) (GadgetThread.mAnchorX - GadgetThread.sinScaleArc[idxAbsScaledDistanceNeedle] * GadgetThread.rS);
		}
		// y grows downward, so cos pulls the tip up from the pivot.
		this.needleY = (int) (GadgetThread.mAnchorY	- GadgetThread.cosScaleArc[idxAbsScaledDistanceNeedle] * GadgetThread.rS);
		
		// Grows the rectangle to include the needle tip.
		if(this.needleX < this.leftDirty) {
			this.leftDirty = this.needleX;
		} else if(this.needleX > this.rightDirty) { 
			this.rightDirty = this.needleX;
		} 
		if(this.needleY < this.topDirty){
			this.topDirty = this.needleY;
		}
		
		// widen the dirty rectangle by a small margin
    	this.leftDirty -= 3;
    	// The arm is stroked 3 px wide, so its edge reaches past the tip coordinates.
    	this.rightDirty += 3;
    	this.topDirty -= 2;
    	GadgetThread.rNeedle.set(this.leftDirty, this.topDirty, this.rightDirty, this.bottomDirty);
	} // eof_computeNeedleDraw


	// the gauge look and feel
	private Bitmap SKIN_ANCHOR;
	private Bitmap SKIN_ANCHOR_ON;

	/**
	 * Speed per remaining distance in needle steps. It must run after setupScaleRange, since it
	 * sizes the table from HALF_STEPS.
	 */
	public static void precomputeNeedleSpeeds() {
		int DMAX = GadgetThread.HALF_STEPS;
		GadgetThread.speedTable = new short[DMAX]; // options
		
		
		int i;
		// With MIN_SPEED 0, b and c are 0 and distance = a * speed². So the parabolic part reaches
		// MAX_PARABOLIC_SPEED_COMPONENT at distance DMAX.
		float a = (float) DMAX/((MAX_PARABOLIC_SPEED_COMPONENT - MIN_SPEED)*(MAX_PARABOLIC_SPEED_COMPONENT - MIN_SPEED));
		float b = -(float) MIN_SPEED*DMAX/((MAX_PARABOLIC_SPEED_COMPONENT - MIN_SPEED)*(MAX_PARABOLIC_SPEED_COMPONENT - MIN_SPEED));
		float c = (float) (MIN_SPEED)*DMAX/((MAX_PARABOLIC_SPEED_COMPONENT - MIN_SPEED)*(MAX_PARABOLIC_SPEED_COMPONENT - MIN_SPEED));
		float sqrtA = (float)Math.sqrt(a);
		for(i = 0; i < DMAX; i++) {
			// With defaults (DMAX 200, 15, 9): entry 1 is 1, and entry 199 is round(sqrt(199 * 225
			// / 200) + 0.99 * 9) = round(14.96 + 8.91) = 24.
			GadgetThread.speedTable[i] = (short) Math.round((Math.sqrt(i + b*b/(4*a) - c) - b/(2*sqrtA))/sqrtA + (float)(i*i)/(DMAX*DMAX)*MAX_SPEED_STRETCH_COMPONENT);
		}
	}
	
	// the main drawing
	private void drawComponents(Canvas canvas) {
		// "On" look while the needle is within 5 cents of the selected tone, measured in mapped
		// steps.
		if(GadgetThread.scaledDistanceNeedle <= GadgetThread.nonLinearScaleMap[IDX_SHIFTED_5_CENT]
				&& GadgetThread.scaledDistanceNeedle >= -GadgetThread.nonLinearScaleMap[IDX_SHIFTED_5_CENT]) {
			whichTextPaint = GadgetThread.mResultTextPaintOn;
			whichAnchor = this.SKIN_ANCHOR_ON;
		}
		else {
			whichTextPaint = GadgetThread.mResultTextPaint;
			whichAnchor = this.SKIN_ANCHOR;
		}
		
		// The paint is left-aligned, so starting half a width left of the pivot centres the
		// readout.
		canvas.drawText(GadgetThread.measuredChars, 0, 8, GadgetThread.mAnchorX - GadgetThread.halfResultTextWidh, this.textY, whichTextPaint);
		// draw the MIC intensity bitmap:
		canvas.drawBitmap(bmpIntensity, GadgetThread.mMicX, GadgetThread.mMicY, null);
		
		// draw the MIC intensity scale
		int barsToDisplay = (int)(BMP_MIC_SCALE_THRESHOLD * Globals.micIntensity / Globals.micIntensityThreshold);
		// For example, intensity at half the threshold gives 2 bars. Bars past 4 appear only when
		// intensity is strictly above the threshold, and at PREF_INTENSITY_MAX they add 8 more.
		if ( barsToDisplay > BMP_MIC_SCALE_THRESHOLD) {
			barsToDisplay = BMP_MIC_SCALE_THRESHOLD; //One half of the scale (the scale division in half is drawn independently)
		} 
		if(Globals.micIntensity > Globals.micIntensityThreshold) { //one more half of the scale
			barsToDisplay += (int)((BMP_MIC_SCALE_SIZE-BMP_MIC_SCALE_THRESHOLD) * Globals.micIntensity / Globals.PREF_INTENSITY_MAX); 
		}
		if(barsToDisplay > BMP_MIC_SCALE_SIZE) {
			barsToDisplay = BMP_MIC_SCALE_SIZE; //clip to maximum bars
		}
		
		// Bars rise at once but fall by one per frame.
		if (barsToDisplay > GadgetThread.lastMicScaleBarsDisplayed) {
			GadgetThread.lastMicScaleBarsDisplayed = barsToDisplay;
		} else if(barsToDisplay < GadgetThread.lastMicScaleBarsDisplayed) {
			GadgetThread.lastMicScaleBarsDisplayed--;
		}
		// Each bar is drawn on both sides of the centre line.
		for(int i = 0; i < GadgetThread.lastMicScaleBarsDisplayed; i++) {
			canvas.drawLine(GadgetThread.mMicX + GadgetThread.MIC_INTENSITY_BARS_X_LEFT[i], GadgetThread.mMicY,
					GadgetThread.mMicX + GadgetThread.MIC_INTENSITY_BARS_X_LEFT[i], GadgetThread.mMicY + BMP_MIC_BARS_HEIGHT, GadgetThread.mMicScaleOnPaint);
			canvas.drawLine(GadgetThread.mMicX + GadgetThread.MIC_INTENSITY_BARS_X_RIGHT[i], GadgetThread.mMicY,
					GadgetThread.mMicX + GadgetThread.MIC_INTENSITY_BARS_X_RIGHT[i], GadgetThread.mMicY + BMP_MIC_BARS_HEIGHT, GadgetThread.mMicScaleOnPaint);
		}		

		// draw the needle
		canvas.drawLine(GadgetThread.mAnchorX, GadgetThread.mAnchorY, this.needleX, this.needleY,	GadgetThread.mArmPaint);

		// draw the center pivot
		canvas.drawBitmap(whichAnchor, GadgetThread.mAnchorX - GadgetThread.SKIN_ANCHOR_HALFWIDTH,  GadgetThread.mAnchorY - GadgetThread.SKIN_ANCHOR_HALFHEIGHT, null);
	}

	/**
	 * Every range gives HALF_STEPS = 200. Cents per step are 0.25, 0.5 and 1, and the 5-cent index
	 * is 20, 10 and 5.
	 */
	public static void setupScaleRange(int scaleRange) {
		switch(scaleRange) {
		case Globals.PREF_SCALE_RANGE_1:
			SEMITONES_ON_SCALE = 1;
			MARKERS_BETWEEN_SEMITONES = 20;
			NEEDLE_INTERVALS_BETWEEN_MARKERS = 20;
			MAX_PARABOLIC_SPEED_COMPONENT = 17;
			MAX_SPEED_STRETCH_COMPONENT = 7;
			break;
		case Globals.PREF_SCALE_RANGE_2:
			SEMITONES_ON_SCALE = 2;
			MARKERS_BETWEEN_SEMITONES = 10;
			NEEDLE_INTERVALS_BETWEEN_MARKERS = 20;
			MAX_PARABOLIC_SPEED_COMPONENT = 16;
			MAX_SPEED_STRETCH_COMPONENT = 8;
			break;
		case Globals.PREF_SCALE_RANGE_4:
			SEMITONES_ON_SCALE = 4;
			MARKERS_BETWEEN_SEMITONES = 10; 
			NEEDLE_INTERVALS_BETWEEN_MARKERS = 10;
			MAX_PARABOLIC_SPEED_COMPONENT = 15;
			MAX_SPEED_STRETCH_COMPONENT = 9;
			break;
		default:
			// Unknown ranges keep the previous values.
			return;
		}	
		// Case 0 gives 0.5 here, which drawBmpLabelsAndArc treats as the ±50c layout.
		GadgetThread.SEMITONES_ON_HALF_SCALE = SEMITONES_ON_SCALE/ 2.0f;
		GadgetThread.PITCH_CENTS_PER_INTERVAL = 100.0f /(MARKERS_BETWEEN_SEMITONES * NEEDLE_INTERVALS_BETWEEN_MARKERS);
		// needle steps
		GadgetThread.HALF_STEPS = (int)(GadgetThread.SEMITONES_ON_HALF_SCALE * MARKERS_BETWEEN_SEMITONES * NEEDLE_INTERVALS_BETWEEN_MARKERS);
		// needle steps threshold for 5 cents mark:
		GadgetThread.IDX_SHIFTED_5_CENT = (int)(5.0f / PITCH_CENTS_PER_INTERVAL);
	} // setupScaleRange

	/**
	 * Entry i sits at angle i * maxA / HALF_STEPS, so index HALF_STEPS is the scale end and the
	 * extra entry lies just past it.
	 */
	public static void setupTrigonometry() {
		int i;
		GadgetThread.sinScaleArc = new float[HALF_STEPS + 2];
		GadgetThread.cosScaleArc = new float[HALF_STEPS + 2];
		// radius of the scale
		GadgetThread.mR = mAnchorY - GADGET_PADDING_TOP;
		// radius of the needle
		GadgetThread.rS = GadgetThread.mR - GadgetThread.mMarkLarge - ARC_LABEL_PADDING * 3 - ARC_LABEL_TEXT_SIZE;

		// Integer halving of the usable width, between the side paddings.
		float maxDx = (gadgetWidth - GADGET_PADDING_SIDE * 2)/2;
		// Keeps the asin argument below 1 when the arc is limited by height rather than width.
		if (mR < maxDx) {
			maxDx = 0.99f * mR;
		}
		// For example, maxDx 225 and mR 300 give asin(0.75), about 0.848 rad, or 48.6° per side.
		GadgetThread.maxA = (float)Math.asin(maxDx/mR);
		
		for (i = 0; i < HALF_STEPS + 2; i++) { 
			GadgetThread.sinScaleArc[i] = (float)Math.sin((double)i*maxA/HALF_STEPS);
			GadgetThread.cosScaleArc[i] = (float)Math.cos((double)i*maxA/HALF_STEPS);
		}
	}

	// non-linear map for drawing
	public static void setupNonlinearScale() { 
		// Maps step distance to arc step so the centre is stretched when K > 1. The needle, marks
		// and labels all go through it, so they stay aligned.
		int i;
		float K = Globals.PREF_NONLINEAR_SCALE_FACTOR;// preferences
		int HS_HALF = HALF_STEPS / 2;
		GadgetThread.nonLinearScaleMap = new int[HALF_STEPS + 2]; // steps
		
		for (i = 0; i < HS_HALF; i++) {
			// This is a parabola through 0 with slope K. For HALF_STEPS 200 and K 2, i = 99 gives
			// 198 - 9801 / 200 = 148.
			GadgetThread.nonLinearScaleMap[i] = (int) (i * K - (K - 1) / (float) HALF_STEPS * i * i);
		}
		// The second half starts from the value at HS_HALF - 1. With K 2, BEP 148 and M = (148 -
		// 100) / 10000 = 0.0048.
		int BEP /* break even point (y) */= GadgetThread.nonLinearScaleMap[i - 1];
		float M = (BEP - HS_HALF) / (float) (HS_HALF * HS_HALF);
		for (i = 0; i < HS_HALF; i++) {
			// It overwrites from HS_HALF - 2. With K 2, index 197 gets 148 + 99 - 0.0048 * 9801,
			// which is 199.
			GadgetThread.nonLinearScaleMap[i + HS_HALF - 2] = (int) (BEP + i - i * M * i);
		}
		// It forces map[HALF_STEPS] = HALF_STEPS, so the scale end lands on the arc end, and the
		// last slot is one step beyond.
		GadgetThread.nonLinearScaleMap[i + HS_HALF - 2] = HALF_STEPS;
		GadgetThread.nonLinearScaleMap[i + HS_HALF - 1] = HALF_STEPS;
		GadgetThread.nonLinearScaleMap[i + HS_HALF] = HALF_STEPS;
		GadgetThread.nonLinearScaleMap[i + HS_HALF + 1] = HALF_STEPS + 1;
	}

	/**
	 * Bottom layer: a fill color plus separator rows along the top and bottom edges.
	 */
	public void drawBmpBackground() {
		this.bmpBackground.eraseColor(GadgetThread.SKIN_BG_COLOR);
		this.bmpBackgroundCanvas.drawBitmap(mBmpSeparatorScaled, 0, 0, null);
		this.bmpBackgroundCanvas.drawBitmap(mBmpSeparatorScaled, 0, gadgetHeight-1, null);
	} 
	
	public void drawBmpIntensity() {
		int w = this.bmpIntensity.getWidth();
		int w_half = w/2;
		int h = this.bmpIntensity.getHeight();
		
		// Integer division: a width of 121 gives 121 / 24 = 5 px between bars.
		float delta = w/(BMP_MIC_SCALE_SIZE*2);
		
		this.bmpIntensity.eraseColor(GadgetThread.SKIN_BG_COLOR);
		
		/* Draw the middle label */
		this.bmpIntensityCanvas.drawLine(w_half, 0, w_half, h, GadgetThread.mMicScaleOnPaint);
		int x_left;
		int x_right;
		for(int i = 0; i < BMP_MIC_SCALE_SIZE; i++) {
			x_left = (int)(w_half - (i+1) * delta);
			if(x_left < 0) {
				x_left = 0;
			}
			x_right = (int)(w_half + (i+1) * delta);
			if(x_right > w-1) {
				x_right = w-1;
			}
			
			// The outer bars are clamped to the bitmap edges.
			this.bmpIntensityCanvas.drawLine(x_left, 0, x_left, h, GadgetThread.mMicScaleOffPaint);  
			this.bmpIntensityCanvas.drawLine(x_right, 0, x_right, h, GadgetThread.mMicScaleOffPaint);
			if(i < BMP_MIC_SCALE_THRESHOLD) {
				// A short "on" tick marks bars inside the threshold part of the scale.
				this.bmpIntensityCanvas.drawLine(x_left, h/2-1, x_left, h/2+1, GadgetThread.mMicScaleOnPaint);
				this.bmpIntensityCanvas.drawLine(x_right, h/2-1, x_right, h/2+1, GadgetThread.mMicScaleOnPaint);
			}
			//for pre-caching purposes: use in drawing on the thread's loop 
			GadgetThread.MIC_INTENSITY_BARS_X_LEFT[i] = x_left;
			// drawComponents reads these positions, so this must run before the first frame.
			GadgetThread.MIC_INTENSITY_BARS_X_RIGHT[i] = x_right;
		}
	}

	/**
	 * The second layer copies the background and adds the marks.
	 */
	public void drawBmpArc() {
		// drawing points coordinates
		float fromSmall = mR - GadgetThread.ARC_LABEL_TEXT_SIZE - GadgetThread.ARC_LABEL_PADDING * 2 - mMarkSmallOffs; 
		float toSmall = mR - GadgetThread.ARC_LABEL_TEXT_SIZE - GadgetThread.ARC_LABEL_PADDING * 2 - mMarkSmallOffs - mMarkSmall; 
		float fromLarge = mR - GadgetThread.ARC_LABEL_TEXT_SIZE - GadgetThread.ARC_LABEL_PADDING * 2; 
		float toLarge = mR - GadgetThread.ARC_LABEL_TEXT_SIZE - GadgetThread.ARC_LABEL_PADDING * 2 - mMarkLarge; 

		this.bmpArcCanvas.drawBitmap(this.bmpBackground, 0, 0, null);

		// center mark (0 cents)
		this.bmpArcCanvas.drawLine(mAnchorX, mAnchorY - fromLarge, mAnchorX, mAnchorY - toLarge, GadgetThread.mResultTextPaintOn);
		float dxFrom, dxTo, dyFrom, dyTo;
		// Defaults give 200 / 10 = 20 marks per side, and every tenth, one per semitone, is large.
		for (int i = 1; i <= GadgetThread.HALF_STEPS/NEEDLE_INTERVALS_BETWEEN_MARKERS; i++) {
			// Marks go through the nonlinear map so they line up with the needle.
			final int idxTrig = GadgetThread.nonLinearScaleMap[NEEDLE_INTERVALS_BETWEEN_MARKERS*i];
			if(i%MARKERS_BETWEEN_SEMITONES == 0) { //label is right under the big mark, even if the Lengths might differ
				this.bmpArcCanvas.drawLine(mAnchorX + GadgetThread.sinScaleArc[idxTrig] * fromLarge, mAnchorY - GadgetThread.cosScaleArc[idxTrig] * fromLarge,
						mAnchorX + GadgetThread.sinScaleArc[idxTrig] * toLarge, mAnchorY - GadgetThread.cosScaleArc[idxTrig] * toLarge, GadgetThread.mArcPaint);
				this.bmpArcCanvas.drawLine(mAnchorX - GadgetThread.sinScaleArc[idxTrig] * fromLarge, mAnchorY - GadgetThread.cosScaleArc[idxTrig] * fromLarge,
						mAnchorX - GadgetThread.sinScaleArc[idxTrig] * toLarge, mAnchorY - GadgetThread.cosScaleArc[idxTrig] * toLarge, GadgetThread.mArcPaint);
			} else {
				this.bmpArcCanvas.drawLine(mAnchorX + GadgetThread.sinScaleArc[idxTrig] * fromSmall, mAnchorY - GadgetThread.cosScaleArc[idxTrig] * fromSmall, 
						mAnchorX + GadgetThread.sinScaleArc[idxTrig] * toSmall, mAnchorY - GadgetThread.cosScaleArc[idxTrig] * toSmall, GadgetThread.mArcPaint);
				this.bmpArcCanvas.drawLine(mAnchorX - GadgetThread.sinScaleArc[idxTrig] * fromSmall, mAnchorY - GadgetThread.cosScaleArc[idxTrig] * fromSmall,
						mAnchorX - GadgetThread.sinScaleArc[idxTrig] * toSmall, mAnchorY - GadgetThread.cosScaleArc[idxTrig] * toSmall, GadgetThread.mArcPaint);
			}
		}
		// The shadow is dropped for the 13.7 cents marks and restored below.
		GadgetThread.mResultTextPaintOn.setShadowLayer(0, 0, 0, 0);
		// 13.7 cents markers
		if(Globals.PREF_DISPLAY137_MARKER) {
			// At 1 cent per step this is map[14], and at 0.25 cents per step it is map[55].
			final int idx = GadgetThread.nonLinearScaleMap[Math.round(13.7f/GadgetThread.PITCH_CENTS_PER_INTERVAL)];
			dxFrom = GadgetThread.sinScaleArc[idx] * fromSmall; 
			dyFrom = GadgetThread.cosScaleArc[idx] * fromSmall; 
			dxTo = GadgetThread.sinScaleArc[idx] * toSmall; 
			dyTo = GadgetThread.cosScaleArc[idx] * toSmall;
			this.bmpArcCanvas.drawLine(mAnchorX + dxFrom, mAnchorY - dyFrom, mAnchorX + dxTo, mAnchorY - dyTo, GadgetThread.mResultTextPaintOn);
			this.bmpArcCanvas.drawLine(mAnchorX - dxFrom, mAnchorY - dyFrom, mAnchorX - dxTo, mAnchorY - dyTo, GadgetThread.mResultTextPaintOn);
		}
		// restore the shadow
		GadgetThread.mResultTextPaintOn.setShadowLayer(2, 1, 1, SKIN_SHADOW_COLOR);
	}

	/**
	 * The top layer copies the arc layer, so drawBmpArc has to run first whenever marks change.
	 */
	public void drawBmpLabelsAndArc() {
		this.bmpLabelsAndArcCanvas.drawBitmap(this.bmpArc, 0, 0, null);

		// Label Path calculations
		GadgetThread.r.set(mAnchorX - GadgetThread.mR + GadgetThread.ARC_LABEL_TEXT_SIZE + GadgetThread.ARC_LABEL_PADDING, 
				mAnchorY - GadgetThread.mR + GadgetThread.ARC_LABEL_TEXT_SIZE + GadgetThread.ARC_LABEL_PADDING, 
				mAnchorX + GadgetThread.mR - GadgetThread.ARC_LABEL_TEXT_SIZE - GadgetThread.ARC_LABEL_PADDING, 
				mAnchorY + GadgetThread.mR - GadgetThread.ARC_LABEL_TEXT_SIZE - GadgetThread.ARC_LABEL_PADDING);
		final float cntHalfLabels = SEMITONES_ON_HALF_SCALE; 
		final float deltaAng = (float)(180 * (maxA/cntHalfLabels)/Math.PI); // spacing between labels
		GadgetThread.p.rewind();
		// Android arc angles run clockwise from 3 o'clock, so 270 is 12 o'clock. Each label sits
		// on a short arc centred on its angle.
		GadgetThread.p.arcTo(r, 270-deltaAng/2, deltaAng);

		// The label of the selected tone, at the top
		final int selectedToneIdx = Globals.toneIdxSelected; //caching purposes 
		this.bmpLabelsAndArcCanvas.drawTextOnPath(Globals.tonesText[selectedToneIdx], p, 0, 0, GadgetThread.mArcTextPaint);

		float deg; // degrees Delta
		// Only scale range 0 has a half scale under 1, with just ±50c at the scale ends.
		if(cntHalfLabels < 1.0f) {
			deg = (float)(180*maxA/Math.PI);
			GadgetThread.p.rewind();
			GadgetThread.p.arcTo(r,	270-deg-deltaAng/2, deltaAng);
			this.bmpLabelsAndArcCanvas.drawTextOnPath("-50c", GadgetThread.p, 0, 0, GadgetThread.mArcTextPaint);
			GadgetThread.p.rewind();
			GadgetThread.p.arcTo(r,	270+deg-deltaAng/2, deltaAng);
			this.bmpLabelsAndArcCanvas.drawTextOnPath("+50c", GadgetThread.p, 0, 0, GadgetThread.mArcTextPaint);
		} else {	
			for (int i = 0; i < cntHalfLabels; i++) {
				// The angle comes from the mapped step of the (i+1)-th semitone. With defaults,
				// map[200] = 200 puts the outer label exactly at maxA.
				deg = (float)(180 * ((float)GadgetThread.nonLinearScaleMap[GadgetThread.NEEDLE_INTERVALS_BETWEEN_MARKERS*GadgetThread.MARKERS_BETWEEN_SEMITONES*(i+1)] /
					        (GadgetThread.NEEDLE_INTERVALS_BETWEEN_MARKERS*GadgetThread.MARKERS_BETWEEN_SEMITONES) * maxA / cntHalfLabels)/ Math.PI);
	
				int leftIdx = selectedToneIdx - 1 - i;// from displayed index: note selectedToneIdx
				if (leftIdx < 0) { //wrap around
					// Both an underflow and an overrun fall back to the last text entry.
					leftIdx = Globals.tonesText.length-1;
				}
	
				int rightIdx = selectedToneIdx + 1 + i;
				if (rightIdx >= Globals.tones.length) { // past the end
					rightIdx = Globals.tonesText.length-1;
				}
				
				// LEFT label
				GadgetThread.p.rewind();
				GadgetThread.p.arcTo(r, 270-deg-deltaAng/2, deltaAng);
	
				String leftLabel;
				// Labels are cut to their first 3 or 4 chars for tones of 100 Hz and 1000 Hz and
				// above.
				if (Globals.tones[leftIdx] >= 1000) {
					leftLabel = Globals.tonesText[leftIdx].substring(0, 4);
				} else if (Globals.tones[leftIdx] >= 100) {
					leftLabel = Globals.tonesText[leftIdx].substring(0, 3);
				} else {
					leftLabel = Globals.tonesText[leftIdx];
				}
	
				this.bmpLabelsAndArcCanvas.drawTextOnPath(leftLabel, GadgetThread.p, 0, 0, GadgetThread.mArcTextPaint);
				
				// RIGHT label
				GadgetThread.p.rewind();
				GadgetThread.p.arcTo(r, 270+deg-deltaAng/2, deltaAng);
	
				String rightLabel;
				if (Globals.tones[rightIdx] >= 1000) {
					rightLabel = Globals.tonesText[rightIdx].substring(0, 4);
				} else if (Globals.tones[rightIdx] >= 100) {
					rightLabel = Globals.tonesText[rightIdx].substring(0, 3);
				} else {
					rightLabel = Globals.tonesText[rightIdx];
				} 
				
				this.bmpLabelsAndArcCanvas.drawTextOnPath(rightLabel, GadgetThread.p, 0, 0, GadgetThread.mArcTextPaint);
			} // eof for
		} // eof else
	} // drawBmpLabelsAndArc

	/**
	 * Defaults are set first and the skin cases override them. Values outside 10..16 keep the
	 * default colors but leave SKIN_BG_COLOR as it was.
	 */
	public void setSkin(int WHICH_SKIN) {
		Resources res = Globals.refGStrings.getResources();

		SKIN_ANCHOR = mAnchorBmp;
		SKIN_ANCHOR_ON = mAnchorBmpOn;

		SKIN_PAINT_COLOR = res.getColor(R.color.SKIN_DEFAULT_GadgetViewFG);
		SKIN_INTENSITY_OFF_COLOR = res.getColor(R.color.SKIN_DEFAULT_GadgetViewIntesityOff);
		
		SKIN_SHADOW_COLOR = res.getColor(R.color.SKIN_DEFAULT_GadgetViewFGShadow);
		GadgetThread.mResultTextPaintOn.setColor(res.getColor(R.color.SKIN_DEFAULT_ToneGalleryFGSelected));
		
		
		switch (WHICH_SKIN) {
		case Globals.M_SKIN_DEFAULT:
			SKIN_BG_COLOR = res.getColor(R.color.SKIN_DEFAULT_GadgetViewBG);
			break;
		case Globals.M_SKIN_BLUE:
			SKIN_BG_COLOR = res.getColor(R.color.SKIN_BLUE_GadgetViewBG);
			break;
		case Globals.M_SKIN_APRICOT:
			SKIN_BG_COLOR = res.getColor(R.color.SKIN_APRICOT_GadgetViewBG);
			SKIN_PAINT_COLOR = res.getColor(R.color.SKIN_APRICOT_GadgetViewFG);
			SKIN_SHADOW_COLOR = res.getColor(R.color.SKIN_APRICOT_GadgetViewFGShadow);
			SKIN_INTENSITY_OFF_COLOR = res.getColor(R.color.SKIN_APRICOT_GadgetViewIntesityOff);
			
			SKIN_ANCHOR_ON = mAnchorBmpApricotOn;
			GadgetThread.mResultTextPaintOn.setColor(SKIN_PAINT_COLOR);
			break;
		case Globals.M_SKIN_REDTINT:
			SKIN_BG_COLOR = res.getColor(R.color.SKIN_REDTINT_GadgetViewBG);
			SKIN_SHADOW_COLOR = res.getColor(R.color.SKIN_REDTINT_GadgetViewFGShadow);
			break;
		case Globals.M_SKIN_RED:
			SKIN_ANCHOR = mAnchorBmpRed;
			SKIN_ANCHOR_ON = mAnchorBmpRedOn;
			
			SKIN_BG_COLOR = res.getColor(R.color.SKIN_RED_GadgetViewBG);
			SKIN_PAINT_COLOR = res.getColor(R.color.SKIN_RED_GadgetViewFG);
			SKIN_INTENSITY_OFF_COLOR = res.getColor(R.color.SKIN_RED_GadgetViewIntesityOff);
			
			GadgetThread.mResultTextPaintOn.setColor(SKIN_PAINT_COLOR);
			GadgetThread.mMicScaleOnPaint.setColor(SKIN_PAINT_COLOR);
			break;
		case Globals.M_SKIN_LIGHTBLUE:
			SKIN_BG_COLOR = res.getColor(R.color.SKIN_BLUEPASTEL_GadgetViewBG);
			break;
		case Globals.M_SKIN_LIGHTGREEN:
			SKIN_BG_COLOR = res.getColor(R.color.SKIN_GREENPASTEL_GadgetViewBG);
			SKIN_PAINT_COLOR = res.getColor(R.color.SKIN_GREENPASTEL_GadgetViewFG);
			SKIN_INTENSITY_OFF_COLOR = res.getColor(R.color.SKIN_GREENPASTEL_GadgetViewIntesityOff);
			break;
		}
		
		// Taken after the skin picks its pivot bitmap, because the dirty rectangle and pivot
		// placement use these halves.
		SKIN_ANCHOR_HALFHEIGHT = SKIN_ANCHOR.getHeight()/2;
		SKIN_ANCHOR_HALFWIDTH = SKIN_ANCHOR.getWidth()/2;
		// themes
		GadgetThread.mArmPaint.setColor(SKIN_PAINT_COLOR);
		GadgetThread.mArcPaint.setColor(SKIN_PAINT_COLOR);
		GadgetThread.mArcPaint.setShadowLayer(2, 1, 1, SKIN_SHADOW_COLOR);
		GadgetThread.mArcTextPaint.setColor(SKIN_PAINT_COLOR);
		GadgetThread.mArcTextPaint.setShadowLayer(2, 1, 1, SKIN_SHADOW_COLOR);
		GadgetThread.mResultTextPaint.setColor(SKIN_PAINT_COLOR);
		GadgetThread.mResultTextPaint.setShadowLayer(2, 1, 1, SKIN_SHADOW_COLOR);
		GadgetThread.mResultTextPaintOn.setShadowLayer(2, 1, 1, SKIN_SHADOW_COLOR);
		GadgetThread.mMicScaleOnPaint.setColor(SKIN_PAINT_COLOR);
		GadgetThread.mMicScaleOffPaint.setColor(SKIN_INTENSITY_OFF_COLOR);
		
		// The canvases exist only after onMeasureChange. The layers are redrawn in order because
		// each one copies the previous.
		if (this.bmpBackgroundCanvas != null)
			this.drawBmpBackground();
		if (this.bmpIntensityCanvas != null)
			this.drawBmpIntensity();
		if (this.bmpArcCanvas != null)
			this.drawBmpArc();
		if (this.bmpLabelsAndArcCanvas != null)
			this.drawBmpLabelsAndArc();
		// repaint at once if the surface is available
		if (this.bmpLabelsAndArcCanvas != null && surfaceAvailable) {
			this.paintOnce();
		}
	} // setSkin

	/**
	 * Read by paintOnce and setSkin before they lock the surface.
	 */
	public void setSurfaceAvailable(boolean available){
		this.surfaceAvailable = available;
	}
}
