/*
 * Draws the image clipped to the largest circle that fits the view, then strokes a ring along that
 * circle's edge. The border width and colour are read once, in the constructor, from the layout
 * attributes. Width defaults to 0, which draws no ring, and colour defaults to black.
 */
package com.melbetec.circle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melbetec.ipcui.R;

/**
 * An ImageView drawn as a circle, ringed by a border of border_width and border_color.
 */
public class CircleImageView extends ImageView {
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mClip = new Path();
	private final int mBorderWidth;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The TypedArray must be recycled once read, which the lines below do before any other use
		// of the paint.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		mBorderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The stroke is centred on the path, so pulling the radius in by half the width keeps the
		// whole ring inside the view: a 200x100 view with border 10 gives cx 100, cy 50 and radius
		// 45, so the ring covers 40 to 50.
		float radius = Math.min(cx, cy) - mBorderWidth / 2f;
		mClip.reset();
		mClip.addCircle(cx, cy, radius, Path.Direction.CW);
		// Save and restore limit the clip to the image, so the ring drawn afterwards is not
		// clipped.
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
		// A stroke width of 0 means a one-pixel hairline in Android, so without this check a
		// borderless view would still get a thin ring.
		if (mBorderWidth > 0)
			canvas.drawCircle(cx, cy, radius, mBorderPaint);
	}
}
