/*
 * Sizes an ImageView so its drawable keeps its own width-to-height proportion, with the fitMode
 * bits choosing whether the width, the height or both drive the result. The constructor reads the
 * layout attributes once into final fields. onMeasure then narrows the space from the measure
 * specs, optionally to a fraction of a chosen ancestor, and hands exact specs to ImageView.
 */
package com.mivorio.dev413647.app930293;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Set by bit 0x1 of fitMode: the height follows from the available width. When bit 0x2 is also
	 * set, the image is fitted inside both limits instead.
	 */
	private final boolean widthDriven;
	private final boolean heightDriven;
	/**
	 * Id of an ancestor whose size, scaled by the two ratios, further limits the space; View.NO_ID
	 * turns this off.
	 */
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
    	this(context,attrs,0);
    }
	
	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	    // Attributes missing from the layout fall back to the defaults below: no fit mode, no
	    // ancestor, and ratios of 1.
	    TypedArray a = context .obtainStyledAttributes(
	    		attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    
    	int flagsVal = a.getInt(R.styleable.AspectRatioImageView_fitMode, 0);
    	widthDriven = (flagsVal  & 0x1) == 0x1;
    	heightDriven = (flagsVal & 0x2) == 0x2;
    	
    	parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    	widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    	heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
	    	    
	    a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Set the size of the view based on the width/height and whether it's set to resize the width or height, keeping the aspect ratio of the drawable.

		int horizPadding = getPaddingLeft() + getPaddingRight();
		int vertPadding = getPaddingTop() + getPaddingBottom();
		
		// The size part of each spec is used whatever its mode, less the padding, so these are
		// limits on the content area.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;
		
		// If a parent is specified, limit the size to a fraction of that parent's size
		
		if( parentId != View.NO_ID && ( widthRatio != 1.0d || heightRatio != 1.0d ) ) {
			// Walks up the ancestors until one with parentId is found, and only that nearest match
			// counts; the search is skipped when both ratios are 1.
			View parent = (View) getParent();
			while( parent != null ) {
				if( parent.getId() == parentId ) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					// this can be null
					if( params != null ) {
						int pw = 0;
						int ph = 0;
						// If a fixed size use that, otherwise use measured size
						if( params.width > 0 ) {
							pw = params.width;
						} else {
							pw = parent.getMeasuredWidth();
						}
						if( params.height > 0 ) {
							ph = params.height;
						} else {
							ph = parent.getMeasuredHeight();
						}
						// Example: an ancestor 1000 px wide, widthRatio 0.5 and 20 px of
						// horizontal padding give 480. The limit can only shrink, and a result of
						// zero or less is ignored.
						double nmaxWidth = ( pw * widthRatio ) - horizPadding;
						double nmaxHeight = ( ph * heightRatio )  - vertPadding;
						if( nmaxWidth > 0 )
							if( maxWidth > nmaxWidth ) maxWidth = nmaxWidth;
						if( nmaxHeight > 0 )
							if( maxHeight > nmaxHeight ) maxHeight = nmaxHeight;
					}
					break;
				}
				parent = (View) parent.getParent();
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			// sizes are rounded to the nearest pixel
			if( widthDriven && heightDriven ) {
				double dwidth = d.getIntrinsicWidth();
				double dheight = d.getIntrinsicHeight();
				// A drawable that reports no positive intrinsic size falls back to default
				// measuring.
				if( dwidth > 0 && dheight > 0 ) {
					// Use minimum as we want the image to fit.
					double ratioWidth = maxWidth / dwidth;
					double ratioHeight = maxHeight / dheight;
					// The smaller scale keeps both sides within their limits. Example: limits
					// 300x200 and a 100x50 drawable give scales 3 and 4, so 3 is used and the view
					// is 300x150 plus padding; adding 0.5 before the int cast rounds to the
					// nearest pixel.
					double scaling = Math.min( Math.abs( ratioWidth ), Math.abs( ratioHeight ) );
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ( dwidth * scaling + 0.5 ) + horizPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ( dheight * scaling + 0.5 ) + vertPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);			
				}
			} else if( widthDriven ) {
				double dwidth = d.getIntrinsicWidth();
				if( dwidth > 0 ) {
					// The width spec passes through unchanged, and the height becomes maxWidth
					// times the drawable's height/width. Example: maxWidth 300 with a 100x50
					// drawable gives (int) 150.5 = 150, plus vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ( 0.5 + ( maxWidth * d.getIntrinsicHeight() / dwidth ) ) + vertPadding, MeasureSpec.EXACTLY));			
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);			
				}
			} else if( heightDriven ) {
				double dheight = d.getIntrinsicHeight();
				if( dheight > 0 ) {
					// Mirrors the width-driven case: the width is maxHeight times the drawable's
					// width/height and is made exact, while the height spec is left untouched.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ( 0.5 + ( maxHeight * d.getIntrinsicWidth() / dheight ) ) + horizPadding, MeasureSpec.EXACTLY), heightMeasureSpec);			
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);			
				}
			} else {
                // With no fit bits set, the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);			
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);			
		}
	}
		

}
