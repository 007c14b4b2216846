/*
 * Creates one TextView per note name in Globals.sTones and hands out the same views for every
 * request, so the gallery always shows this fixed set. Each view's width comes from measuring the
 * name with a bold paint, plus padding. A trailing '#' is drawn smaller and raised using spans.
 * onUpdateNoteNaming rewrites the texts and widths in place after the note naming changes, and
 * relabels the play and tune buttons with the selected note.
 */
package org.lordatec.gstrings.gadget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.lordatec.gstrings.Globals;
import org.lordatec.gstrings.tyd.R;

/**
 * Adapter supplying the tone labels shown in the tone gallery.
 */
public class ToneAdapter extends BaseAdapter {
	
	final static float textSizeDip = 45f;
	/**
	 * Converts dip to pixels, rounding with +0.5; at a scale of 1.5, 15 dip becomes 23 px and 2
	 * dip becomes 3 px.
	 */
	final static int SIDE_PADDING = (int) ( (15) * Globals.LCD_DIP_SCALING_FACTOR + 0.5f );
	final static int BOTTOM_PADDING = (int) ( (2) * Globals.LCD_DIP_SCALING_FACTOR + 0.5f );
	/**
	 * Set once at class load, from the array length at that moment.
	 */
	public static final int TONE_COUNT = Globals.sTones.length;
	
	// assume that theres only one superscript
	public RelativeSizeSpan mSpanSmaller = new RelativeSizeSpan(0.6f);
	public SuperscriptSpan mSpanSuper = new SuperscriptSpan();
	
	private Paint mTextMeasurePaint = new Paint();
	
	public TextView mToneViews[];
	public ToneAdapter(Context c) {
		 
		// Measuring is done in bold so the width also fits the bold face that the gallery applies
		// to the selected name.
		mTextMeasurePaint.setTextSize((int) ( (textSizeDip) * Globals.LCD_DIP_SCALING_FACTOR + 0.5f ));
		mTextMeasurePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
				
		// Prepare our own views instead.
		Globals.updateNoteNaming();		
		// Must follow updateNoteNaming so that the array length and the names are current.
		mToneViews = new TextView[Globals.sTones.length];
		int col = c.getResources().getColor(R.color.SKIN_DEFAULT_ToneGalleryFG);
		
		for(int i=0; i < Globals.sTones.length; i++) {
			mToneViews[i] = new TextView(c);
			mToneViews[i].setSingleLine();
			mToneViews[i].setTextColor(col);
				mToneViews[i].setBackgroundColor(Color.TRANSPARENT);
			mToneViews[i].setGravity(Gravity.CENTER);
			mToneViews[i].setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			mToneViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDip); //int sized in dips
			mToneViews[i].setPadding(SIDE_PADDING, 0, SIDE_PADDING, BOTTOM_PADDING);
			
			// The width is the measured text plus padding on both sides; for example, 60 px of
			// text at a 23 px padding gives 106 px.
			mToneViews[i].setWidth( (int)mTextMeasurePaint.measureText(Globals.sTones[i]) + (2*SIDE_PADDING) ); // text width plus side padding
			
			mToneViews[i].setText(Globals.sTones[i], TextView.BufferType.SPANNABLE); // Prepare for prettyprinting and super/subscripting
			int toneTxtLen = Globals.sTones[i].length();
			// Reads the last character, so every name must be non-empty.
			if(Globals.sTones[i].charAt(toneTxtLen-1) == '#') {
				Spannable spannable = (Spannable)mToneViews[i].getText();
				// The spans cover only the final '#', so only that sign shrinks and rises.
				spannable.setSpan(mSpanSmaller, toneTxtLen-1, toneTxtLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(mSpanSuper, toneTxtLen-1, toneTxtLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}		
	}
	
	public int getCount() {
		return mToneViews.length;
	}
	
	public Object getItem(int position) {
		return position;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored; the prebuilt view for the position is returned every time.
		return mToneViews[position];
	}
	
	public void onUpdateNoteNaming() {
		
		// Returns without changes when the views are missing or fewer than the names.
		if(mToneViews != null && mToneViews.length >= Globals.sTones.length) {
			int toneTxtLen;
			TextView updateViewTemp;
			for(int i=0; i < mToneViews.length; i++) {
				updateViewTemp = mToneViews[i];
				// Stops at the first view that was not created.
				if(updateViewTemp == null) { break; }
				updateViewTemp.setWidth( (int)mTextMeasurePaint.measureText(Globals.sTones[i]) + (2*SIDE_PADDING) ); // text width plus side padding
				updateViewTemp.setText(Globals.sTones[i], TextView.BufferType.SPANNABLE); // Prepare for prettyprinting and super/subscripting
				toneTxtLen = Globals.sTones[i].length();
				if(Globals.sTones[i].charAt(toneTxtLen-1) == '#') {
					Spannable spannable = (Spannable)updateViewTemp.getText();     
					// the span objects are shared, so detach them before setting them again
					spannable.removeSpan(mSpanSmaller); 
					spannable.removeSpan(mSpanSuper);
					spannable.setSpan(mSpanSmaller, toneTxtLen-1, toneTxtLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(mSpanSuper, toneTxtLen-1, toneTxtLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			// Relabels both buttons with the currently selected note under the new naming.
			Globals.refGStrings.bPlayTarget.setText("Sound\n'" + Globals.sTones[Globals.toneListSelected] + "'");
			Globals.refGStrings.bAnalyzeTarget.setText("Tune\n'" + Globals.sTones[Globals.toneListSelected] + "'");
		}
	}
}
