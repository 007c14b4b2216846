/*
 * A Gallery of the tone names that marks the selected one with a colour span and a bold face and
 * records it in Globals.toneListSelected. While a finger is down, a selection change moves only
 * the highlight and the arrows. On release after a scroll, the last position is committed together
 * with the button labels and a delayed gadget redraw. Selections that do not come from touch
 * commit at once. While mCanScroll is false, touch and d-pad input snap back to the last position.
 * init must run before any selection callback or setCanScroll, because both use the arrow views
 * that init looks up.
 */
package org.lordatec.gstrings.gadget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Message;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.lordatec.gstrings.Globals;
import org.lordatec.gstrings.tyd.R;

public class ToneGallery extends Gallery implements AdapterView.OnItemSelectedListener{
	
	private TextView mSelected, mLastSelected;
	/**
	 * Cleared on ACTION_DOWN and set by onScroll; on release it decides whether the last position
	 * gets committed.
	 */
	private boolean scrollEvent;
	
	public Spannable spannable;
	public ForegroundColorSpan mSelectedColorSpan;
	public final Typeface tfNormal = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	public final Typeface tfBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	
	public Message msgGadgetReDraw;
	
	private boolean ignoreSelection = false; // while touched, selection changes are only recognised after the interaction stops
	private int mLastSelectedPosition;
	public ToneAdapter mToneAdapter;
	
	public ImageView refLeftArrow, refRightArrow;
	
	public boolean mCanScroll;
	
	public ToneGallery(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnItemSelectedListener(this);
		
		mToneAdapter = new ToneAdapter(context);
		setAdapter(mToneAdapter);

		mLastSelectedPosition = Globals.toneListSelected;
		// Both start at the view of the stored selection, so that setSkin's first
		// removeSpanFromLastSelected has a valid view to act on.
		mSelected = mToneAdapter.mToneViews[Globals.toneListSelected];
		mLastSelected = mToneAdapter.mToneViews[Globals.toneListSelected];
		
		mCanScroll = true;
		
		// Gallery sends no selection callbacks while flinging, only once the fling settles.
		setCallbackDuringFling(false);
		setSkin(Globals.M_SKIN_DEFAULT);
		
		setSelection(Globals.toneListSelected);
	}
	
	public void init() {
		
		refLeftArrow = ((ImageView)Globals.refGStrings.findViewById(R.id.arrowLeft));
		refRightArrow = ((ImageView)Globals.refGStrings.findViewById(R.id.arrowRight));
		
		// what if the user doesnt scroll at all prior to starting?
		if(Globals.toneListSelected == 0) {
			// Calls the listener directly for position 0, which applies the highlight, the arrows
			// and the labels.
			onItemSelected(this, mSelected, 0, 0);
		}
	}
	
	/**
	 * Just match the gallery colour to the gadget skin.
	 */
	public void setSkin(int WHICH_SKIN) {
		int toneGalleryFG;
		Resources res = getResources();
		toneGalleryFG = res.getColor(R.color.SKIN_DEFAULT_ToneGalleryFG);
		
		// The old span object has to be removed before mSelectedColorSpan is replaced; once the
		// reference is lost, the old colour could no longer be removed.
		removeSpanFromLastSelected();
		mSelectedColorSpan = new ForegroundColorSpan(res.getColor(R.color.SKIN_DEFAULT_ToneGalleryFGSelected));
		addSpanToSelected();
		
		switch(WHICH_SKIN) {
		case Globals.M_SKIN_DEFAULT:
			setBackgroundColor(res.getColor(R.color.SKIN_DEFAULT_ToneGalleryBG));			
			break;
		case Globals.M_SKIN_BLUE:
			setBackgroundColor(res.getColor(R.color.SKIN_BLUE_ToneGalleryBG));			
			break;
		case Globals.M_SKIN_APRICOT:
			setBackgroundColor(res.getColor(R.color.SKIN_APRICOT_ToneGalleryBG));
			
			// Apricot and red replace the selected colour again, so they repeat the remove,
			// replace and add order.
			removeSpanFromLastSelected();
			mSelectedColorSpan = new ForegroundColorSpan(res.getColor(R.color.SKIN_APRICOT_ToneGalleryFGSelected));
			addSpanToSelected();
			
			break;
		case Globals.M_SKIN_REDTINT:
			setBackgroundColor(res.getColor(R.color.SKIN_REDTINT_ToneGalleryBG));
			break;
		case Globals.M_SKIN_RED:
			setBackgroundColor(res.getColor(R.color.SKIN_RED_ToneGalleryBG));
			
			removeSpanFromLastSelected();
			mSelectedColorSpan = new ForegroundColorSpan(res.getColor(R.color.SKIN_RED_ToneGalleryFGSelected));
			addSpanToSelected();
			
			break;
		case Globals.M_SKIN_LIGHTBLUE:
			setBackgroundColor(res.getColor(R.color.SKIN_BLUEPASTEL_ToneGalleryBG));
			break;
		case Globals.M_SKIN_LIGHTGREEN:
			// Light green is the only skin that changes the colour of unselected text; every other
			// skin keeps the default.
			toneGalleryFG = res.getColor(R.color.SKIN_GREENPASTEL_ToneGalleryFG);
			setBackgroundColor(res.getColor(R.color.SKIN_GREENPASTEL_ToneGalleryBG));
			break;
		default:
			break;
		}
				
		for(int i=0; i < mToneAdapter.mToneViews.length; i++) {
			mToneAdapter.mToneViews[i].setTextColor(toneGalleryFG);
		}
	}
	
	public void removeSpanFromLastSelected() {
		mLastSelected.setTypeface(tfNormal, Typeface.NORMAL);
		spannable = (Spannable)mLastSelected.getText();
		// Removal works by object identity, so this only clears the span that is currently in
		// mSelectedColorSpan.
		spannable.removeSpan(mSelectedColorSpan);
	}
	
	public void addSpanToSelected() {
		spannable = (Spannable)mSelected.getText();
		spannable.setSpan(mSelectedColorSpan, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mSelected.setTypeface(tfBold, Typeface.BOLD);
	}
	
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		
		// The instanceof test also rejects a null view.
		if(v instanceof TextView) {
			removeSpanFromLastSelected();
			mSelected = (TextView)v;
			addSpanToSelected();
			mLastSelected = mSelected;
			mLastSelectedPosition = position;
			
			// Only while idle: the left arrow is hidden at the first tone and the right arrow at
			// the last.
			if(Globals.refGStrings.mState == Globals.APP_STATE_IDLE) {
				if(mLastSelectedPosition == 0) {
					refLeftArrow.setAlpha(0);
					refRightArrow.setAlpha(255);
				}
				else if(mLastSelectedPosition == ToneAdapter.TONE_COUNT - 1) {
					refLeftArrow.setAlpha(255);
					refRightArrow.setAlpha(0);
				}
				else {
					refLeftArrow.setAlpha(255);
					refRightArrow.setAlpha(255);
				}
			}
			
			// During a touch this is skipped; onTouchEvent commits on release instead.
			if( ! ignoreSelection ) {
				Globals.toneListSelected = position;
				// A button keeps its label while its own action is running.
				if(Globals.refGStrings.mState != Globals.APP_STATE_PLAYTONE) {
					Globals.refGStrings.bPlayTarget.setText("Sound\n'"+ Globals.sTones[Globals.toneListSelected] + "'");
				}
				if(Globals.refGStrings.mState != Globals.APP_STATE_ANALYZETONE) {
					Globals.refGStrings.bAnalyzeTarget.setText("Tune\n'"+ Globals.sTones[Globals.toneListSelected] + "'");
				}				
				if(Globals.refGStrings.mState == Globals.APP_STATE_IDLE) {
					// request a delayed gadget redraw
					msgGadgetReDraw = Message.obtain(Globals.refGStrings.mGadgetReDrawHandler, Globals.MSG_GADGET_INVALIDATE);
					Globals.refGStrings.mGadgetReDrawHandler.sendMessageDelayed(msgGadgetReDraw, 500);
				}
			}
		}
	}

	public void onNothingSelected(AdapterView<?> arg0) {}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
		float distanceY) {
		scrollEvent = true;
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
	
	public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if(Globals.refGStrings.mGadgetReDrawHandler.hasMessages(Globals.MSG_GADGET_INVALIDATE) == true) {
			Globals.refGStrings.mGadgetReDrawHandler.removeMessages(Globals.MSG_GADGET_INVALIDATE);
		}			
		return super.onFling(e1, e2, velocityX, velocityY);
	}	
	
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			scrollEvent = false;
			ignoreSelection = true;
		}
		else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
			ignoreSelection = false;
			// Commits the position reached by scrolling and redraws after 700 ms.
			if(scrollEvent) {
				Globals.toneListSelected = mLastSelectedPosition;
				Globals.refGStrings.bPlayTarget.setText("Sound\n'"+ Globals.sTones[Globals.toneListSelected] + "'");
				Globals.refGStrings.bAnalyzeTarget.setText("Tune\n'"+ Globals.sTones[Globals.toneListSelected] + "'");
				msgGadgetReDraw = Message.obtain(Globals.refGStrings.mGadgetReDrawHandler, Globals.MSG_GADGET_INVALIDATE);
				Globals.refGStrings.mGadgetReDrawHandler.sendMessageDelayed(msgGadgetReDraw, 700);
			}
		}
		// When locked, the event never reaches the Gallery and the selection is pinned; returning
		// true consumes it either way.
		if(mCanScroll) {
			super.onTouchEvent(event);
		}
		else {
			setSelection(mLastSelectedPosition);
		}
		return true;
	}
	
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		if(!mCanScroll) {
			// Only left and right are swallowed while locked; all other keys pass through.
			if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
				setSelection(mLastSelectedPosition);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void setCanScroll(boolean canScroll) {
		mCanScroll = canScroll;
		// Shows or hides both arrows together, without checking the end positions; onItemSelected
		// handles the ends.
		if(canScroll) {
			refLeftArrow.setAlpha(255);
			refRightArrow.setAlpha(255);
		}
		else {
			refLeftArrow.setAlpha(0);
			refRightArrow.setAlpha(0);	
		}
	}
}
