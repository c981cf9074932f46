/*
 * Text view that draws its text in a seven-segment bold italic font read from the app assets. All
 * three constructors call setType after base setup, so every instance loads the font anew.
 */
package com.fennozo.smartdongwatch;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TimeView extends AppCompatTextView {
	
	public TimeView(Context context) {
		super(context);
		setType(context);
	}
	
	public TimeView(Context context, AttributeSet attrs){
		super(context, attrs);
		setType(context);
	}
	
	public TimeView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		setType(context);
	}
	
	private void setType(Context context){
		setTypeface(Typeface.createFromAsset(context.getAssets(), "DSEG7Classic-BoldItalic.ttf"));
	}
}
