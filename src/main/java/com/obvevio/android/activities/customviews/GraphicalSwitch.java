/*
 * Draws an on/off toggle made of a rounded track, whose color shows the state, and a round knob
 * that slides between its ends. A click flips the state while enabled, starts a slide animator,
 * and redraws. onDraw places the knob from the animator's value, blends the track color by its
 * fraction, and keeps re-invalidating until the slide ends.
 */
package com.obvevio.android.activities.customviews;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.obvevio.android.R;

public class GraphicalSwitch extends View {

  private Paint knobPaint;
  private Paint trackPaint;
  private Paint knobShadowPaint;
  private Paint animatingPaint;
  private Paint onTrackPaint;

  private Handler handler = new Handler();
  private Runnable invalidateTask = new Runnable() {
    @Override
    public void run() {
      invalidate();
    }
  };

  private boolean switched;
  private boolean enabled;

  private Drawable image;

  private ValueAnimator slideAnimator;

  private final Context context;

  public GraphicalSwitch(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GraphicalSwitch(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    initialize();
  }



  private void initialize() {
    // The knob shadow comes from setShadowLayer on a drawn circle, which hardware-accelerated
    // canvases do not render on many API levels, so the view draws in software.
    setLayerType(LAYER_TYPE_SOFTWARE, null);

    switched = false;
    enabled = true;

    knobPaint = new Paint();
    knobPaint.setColor(ContextCompat.getColor(context, R.color.white));

    trackPaint = new Paint();
    trackPaint.setColor(ContextCompat.getColor(context, R.color.ek_slider_base_gray));

    onTrackPaint = new Paint();
    onTrackPaint.setColor(ContextCompat.getColor(context, R.color.ek_blue));

    knobShadowPaint = new Paint();
    knobShadowPaint.setStyle(Paint.Style.STROKE);
    knobShadowPaint.setColor(0xffffffff);
    knobShadowPaint.setShadowLayer(4, -2, 2, ContextCompat.getColor(context, R.color.black));

    animatingPaint = new Paint();

    // Set on super directly; the public setOnClickListener override always wraps this same
    // listener, so toggling survives a caller replacing the click listener.
    super.setOnClickListener(clickListener);

    // The animator needs the final width and height, so it is rebuilt on every global layout;
    // until the first layout it is null and toggle flips the state without the slide.
    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // width minus height is the knob's travel: for a 200x80 view, w is 180 and halfHeight is
        // 30, so the knob center moves between x 40 and x 160, which are 120 px apart.
        float start = getWidth() - getHeight();
        float end = 0;
        slideAnimator = ValueAnimator.ofFloat(start, end);
        slideAnimator.setDuration(400);
      }
    });
  }

  private void updateAnimatedColor() {
    int fromColor;
    int toColor;
    // switched already holds the new state here, because toggle flips it right after starting the
    // animator; turning on fades from the gray track to the on color.
    if (this.switched) {
      fromColor = trackPaint.getColor();
      toColor = onTrackPaint.getColor();
    } else {
      fromColor = onTrackPaint.getColor();
      toColor = trackPaint.getColor();
    }
    float fraction = slideAnimator.getAnimatedFraction();
    Integer color = (Integer) new ArgbEvaluator().evaluate(fraction, fromColor, toColor);
    animatingPaint.setColor(color);
  }

  private final OnClickListener clickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (enabled) {
        toggle();
      }
    }
  };

  public void toggle() {
    if (slideAnimator != null) {
      slideAnimator.start();
    }
    setSwitched(!switched);
  }

  public boolean isSwitched() {
    return switched;
  }

  @SuppressWarnings("SuspiciousNameCombination")
  @Override
  public void onDraw(Canvas canvas) {
    final int inset = 10;
    final double borderReductionFactor = 0.975;
    final int margin = 10;

    int w = getWidth() - 2 * margin;
    int h = getHeight() - 2 * margin;
    // With h = 60 this gives (60 - 58.5) / 2 = 0.75, which truncates to 0, so the track fills the
    // full height; it first reaches 1 at h = 80.
    int lineWidth = (int) ((h - borderReductionFactor * h) / 2);
    int halfHeight = h / 2;
    int radius = halfHeight - lineWidth;
    int xLeft = inset + radius;
    int xRight = w + inset - radius;

    Paint paint;
    if (slideAnimator != null && slideAnimator.isRunning()) {
      updateAnimatedColor();
      paint = animatingPaint;
    } else {
      paint = switched ? onTrackPaint : trackPaint;
    }

    // track
    canvas.drawCircle(xRight, inset + radius + lineWidth, radius, paint);
    canvas.drawCircle(xLeft, inset + radius + lineWidth, radius, paint);
    canvas.drawRect(new Rect(xLeft, inset + lineWidth, xRight, inset + h - lineWidth), paint);

    // knob
    float xOff = slideAnimator == null ? 0 : (float)slideAnimator.getAnimatedValue();
    if (switched) {
      // In the 200x80 case the switched knob sits at x 160 - xOff, so as xOff falls from 120 to 0
      // it moves from 40 to 160; the off branch mirrors this, moving from 160 to 40.
      canvas.drawCircle(inset + w - halfHeight - xOff, inset + halfHeight, halfHeight, knobShadowPaint);
      canvas.drawCircle(inset + w - halfHeight - xOff, inset + halfHeight, halfHeight, knobPaint);
    } else {
      canvas.drawCircle(inset + halfHeight + xOff, inset + halfHeight, halfHeight, knobShadowPaint);
      canvas.drawCircle(inset + halfHeight + xOff, inset + halfHeight, halfHeight, knobPaint);
    }

    // invalidate if we have an animation
    if (slideAnimator != null && slideAnimator.isRunning()) {
      // Posting an invalidate 1 ms later while the animator runs keeps onDraw producing frames
      // until it stops.
      handler.postDelayed(invalidateTask, 1);
    }

    if (image != null && (switched || (slideAnimator != null && slideAnimator.isRunning()))) {
      int padding = inset + 5;
      int left = inset + lineWidth + padding;
      // For h = 60 and lineWidth 0, padding is 15, left is 25 and right is 55, giving a 30 px
      // square centered in the track's left end.
      int right = h + left - lineWidth * 2 - padding * 2;
      image.setBounds(left, left, right, right);
      image.draw(canvas);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  //////////////////////////// Public Methods ///////////////////////////////
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public void setEnabled(boolean enabled) {
    // Only this flag changes: the click listener reads it, so clicks skip the toggle while it is
    // false, but toggle and setSwitched still act.
    this.enabled = enabled;
  }

  public void setImage(Drawable image) {
    this.image = image;
  }

  @Override
  public void setOnClickListener(final OnClickListener listener) {
    // The internal toggle runs first, so the caller's listener sees the already flipped state;
    // passing null leaves only the toggle.
    super.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        clickListener.onClick(v);
        if (listener != null) {
          listener.onClick(v);
        }
      }
    });
  }

  /**
   * Changes the state without starting the slide, and redraws only when the value actually
   * changes.
   */
  public void setSwitched(boolean switched) {
    if (this.switched != switched) {
      this.switched = switched;
      invalidate();
    }
  }
}
