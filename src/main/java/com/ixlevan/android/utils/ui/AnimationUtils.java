/*
 * Starts an endless spinning loading icon on an ImageView. A linear RotateAnimation turns the
 * image 360 degrees every 700 ms, pivoting around the centre of the icon bitmap, whose size is
 * measured once and cached in static fields.
 */
package com.ixlevan.android.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.ringcentralapp.android.R;

public class AnimationUtils {

	/**
	 * -1 marks the size as not yet measured; the first call decodes the icon and caches its width
	 * and height for all later calls.
	 */
	private static float mLoadingAnimationWidth = -1;
	private static float mLoadingAnimationHeigth;

	public static void StartLoadingAnimation(ImageView loadingImage, Context context){
		if (mLoadingAnimationWidth == -1){
			Bitmap btm = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_loading);
			mLoadingAnimationWidth = btm.getWidth();
			mLoadingAnimationHeigth = btm.getHeight();
		}

		loadingImage.setImageResource(R.drawable.icon_loading);

		// The pivot is in pixels of the decoded bitmap, relative to the view's top-left corner;
		// for example, a 48x48 icon pivots at (24, 24).
		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, mLoadingAnimationWidth/2, mLoadingAnimationHeigth/2);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(700);

		loadingImage.startAnimation(anim);
	}		
}
