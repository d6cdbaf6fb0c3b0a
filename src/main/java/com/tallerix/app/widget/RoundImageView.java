/*
 * Image view that clips its drawing to a circle or a rounded rectangle. The shape and corner
 * radius are kept in fields, and each draw rebuilds one reused Path from the current size and
 * clips the canvas with it before the normal image drawing.
 */
package com.tallerix.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * 圆形（type 0）或圆角矩形（type 1）的图片
 */
public class RoundImageView extends ImageView {

	public static final int TYPE_CIRCLE = 0;
	public static final int TYPE_ROUND = 1;

	private int type = TYPE_CIRCLE;
	private float borderRadius;
	private Path path = new Path();
	private RectF rect = new RectF();

	public RoundImageView(Context context) {
		this(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Default corner of 10 dp, used only when the type is TYPE_ROUND.
		setBorderRadius(10);
	}

	public void setType(int type) {
		this.type = type;
		invalidate();
	}

	/**
	 * 圆角半径，单位dp
	 */
	public void setBorderRadius(int radius) {
		// Converts dp to pixels with the display density, e.g. 10 dp at density 2.0 gives 20 px.
		borderRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius,
				getResources().getDisplayMetrics());
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		path.reset();
		rect.set(0, 0, getWidth(), getHeight());
		// Any type other than TYPE_CIRCLE gets the rounded rectangle. The circle uses half the
		// smaller side, e.g. a 100 x 60 view gets radius 30 centred at (50, 30).
		if (type == TYPE_CIRCLE) {
			path.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
					Path.Direction.CW);
		} else {
			path.addRoundRect(rect, borderRadius, borderRadius, Path.Direction.CW);
		}
		// Saving before the clip and restoring after keeps the clip from affecting anything drawn
		// later on the same canvas.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
