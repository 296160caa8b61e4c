/*
 * Supplies alpha animations preset to HgeStatic.defaultFadeInOutTime with one shared linear
 * interpolator. The fade classes only validate their alpha pair and leave the interpolation to
 * AlphaAnimation, while BlinkAnimation overrides applyTransformation to swing alpha back and forth
 * a given number of times within a single run.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

final class HgeAnimation
{
	/**
	 * One instance shared by every animation in this class.
	 */
	public static final LinearInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
	
	// フェードインアニメーション
	static class FadeInAnimation extends AlphaAnimation {
	
		public FadeInAnimation() {
			this(0f, 1f);
		}
		
		public FadeInAnimation(float fromAlpha, float toAlpha) throws IllegalArgumentException {
			super(fromAlpha, toAlpha);
			
			// Both alphas must lie in [0, 1] and must not decrease; equal values are accepted and
			// give a constant alpha.
			if( (fromAlpha < 0f) || (fromAlpha > 1f) ) throw new IllegalArgumentException("( fromAlpha < 0f ) || ( fromAlpha > 1f )");
			if( (toAlpha < 0f) || (toAlpha > 1f) ) throw new IllegalArgumentException("( toAlpha < 0f ) || ( toAlpha > 1f )");
			if( fromAlpha > toAlpha ) throw new IllegalArgumentException("fromAlpha > toAlpha");
			
			setDuration(HgeStatic.defaultFadeInOutTime);
			setInterpolator( LINEAR_INTERPOLATOR );
		}
	}
	
	// フェードアウトアニメーション
	static class FadeOutAnimation extends AlphaAnimation {
	
		public FadeOutAnimation() {
			this(1f, 0f);
		}
		
		public FadeOutAnimation(float fromAlpha, float toAlpha) throws IllegalArgumentException {
			super(fromAlpha, toAlpha);
			
			// Same range rule as the fade-in, but alpha must not increase.
			if( (fromAlpha < 0f) || (fromAlpha > 1f) ) throw new IllegalArgumentException("( fromAlpha < 0f ) || ( fromAlpha > 1f )");
			if( (toAlpha < 0f) || (toAlpha > 1f) ) throw new IllegalArgumentException("( toAlpha < 0f ) || ( toAlpha > 1f )");
			if( fromAlpha < toAlpha ) throw new IllegalArgumentException("fromAlpha < toAlpha");

			setDuration(HgeStatic.defaultFadeInOutTime);
			setInterpolator( LINEAR_INTERPOLATOR );
		}
	}
	
	// 点滅アニメーション
	static class BlinkAnimation extends AlphaAnimation {

		private float fromAlpha;
		private float toAlpha;

		private float halfCycleTime;	// 1 サイクルの時間の半分{0.0-1.0 範囲}

		/**
		 * Blinks between fully transparent and opaque.
		 */
		public BlinkAnimation(int blinkCount) throws IllegalArgumentException {
			this(0f, 1f, blinkCount);
		}

		/**
		 * Unlike the fades, any order of fromAlpha and toAlpha is accepted; both are kept here for
		 * applyTransformation.
		 */
		public BlinkAnimation(float fromAlpha, float toAlpha, int blinkCount) throws IllegalArgumentException {
			super(fromAlpha, toAlpha);

			if( (fromAlpha < 0f) || (fromAlpha > 1f) ) throw new IllegalArgumentException("( fromAlpha < 0f ) || ( fromAlpha > 1f )");
			if( (toAlpha < 0f) || (toAlpha > 1f) ) throw new IllegalArgumentException("( toAlpha < 0f ) || ( toAlpha > 1f )");
			if( blinkCount < 1 ) throw new IllegalArgumentException("blinkCount < 1");

			setDuration(HgeStatic.defaultFadeInOutTime);
			setInterpolator(LINEAR_INTERPOLATOR);

			this.fromAlpha = fromAlpha;
			this.toAlpha = toAlpha;

			// 全体の時間を 点滅回数 * 2 の区間に分け、その 1 区間の長さを求める。
			halfCycleTime = 1f / (float)((blinkCount) * 2);
		}

		// 点滅回数を再設定する。
		public void setBlinkCount(int blinkCount) throws IllegalArgumentException {
			if( blinkCount < 1 ) throw new IllegalArgumentException("blinkCount < 1");
			// Only the segment length changes; the duration stays as set, so more blinks make each
			// one faster.
			halfCycleTime = 1f / (float)((blinkCount) * 2);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {

			int currentCycle;	// 現在の区間番号
			float currentCycleTime;		// 現在の区間内の時間

			// 現在の時間が何番目の区間に当たるかを、小数点以下切り捨てで取得。
			currentCycle = (int)( interpolatedTime / halfCycleTime );
			// 偶数区間は順方向、奇数区間は逆方向に、[0.0-1.0] 範囲の区間内時間を取得。
			if( (currentCycle % 2) == 0 ) {
				currentCycleTime = (interpolatedTime / halfCycleTime) - (float)currentCycle;
			} else {	// Reverse Timing
				currentCycleTime = 1f - ((interpolatedTime / halfCycleTime) - (float)currentCycle);	// 1f - (2.5 - 2) => 1 - 0.5 = 0.5
			}

			// 区間内時間を 1.5 倍して二乗。1以上の値を 1で補正(max 1fで抑える)。
			currentCycleTime *= (currentCycleTime = (1.5f * currentCycleTime));

			if( currentCycleTime > 1f ) currentCycleTime = 1f;
			// At interpolatedTime 1.0 the segment index is even with in-segment time 0, so the run
			// ends at fromAlpha.
			t.setAlpha( fromAlpha + ((toAlpha - fromAlpha) * currentCycleTime) );
		}
	}
}
