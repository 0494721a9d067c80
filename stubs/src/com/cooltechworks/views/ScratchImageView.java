/*
 * Touches drive the scratching: onTouchEvent turns each down, move and up into a stroke from the
 * last point, and scratch both erases that stroke from a cover bitmap scaled to the view and
 * samples it every half brush radius into markCells. The cover bitmap comes from
 * setScratchAreaSize or, when no area size was set, from onSizeChanged. The count of marked cells
 * is the only input to the listener's percent and to the automatic reveal.
 */
package com.cooltechworks.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.Arrays;

/**
 * Stand-in for the ScratchView library's ScratchImageView (not served here), written small: an
 * ImageView under a grey cover that the finger scratches away while the view is enabled. The
 * revealed share (0..1) is kept on a grid of cells over the view, so it does not depend on reading
 * pixels back; each scratch that uncovers more reports it to the IRevealListener, and once nothing
 * is left covered, or reveal() uncovers everything, onRevealed is reported once.
 */
public class ScratchImageView extends ImageView {

    public interface IRevealListener {
        void onRevealed(ScratchImageView iv);

        void onRevealPercentChangedListener(ScratchImageView siv, float percent);
    }

    private static final int COVER_COLOR = 0xFFB0B0B0;
    private static final int GRID = 20;

    private final boolean[] scratchedCells = new boolean[GRID * GRID];
    private int scratchedCount;
    private boolean revealed;

    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint coverPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect viewBounds = new Rect();
    private final float brushRadius;

    private Bitmap coverBitmap;
    private Canvas coverCanvas;
    private int scratchAreaWidth;
    private int scratchAreaHeight;

    private float lastX;
    private float lastY;

    private IRevealListener revealListener;

    public ScratchImageView(Context context) {
        this(context, null);
    }

    public ScratchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScratchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        brushRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setRevealListener(IRevealListener revealListener) {
        this.revealListener = revealListener;
    }

    /**
     * The size in pixels of the scratchable cover, for use before the view is laid out. The cover
     * is stretched over the view's bounds, so a scratch lands where the finger is either way.
     */
    public void setScratchAreaSize(int width, int height) {
        scratchAreaWidth = width;
        scratchAreaHeight = height;
        makeCover(width, height);
        invalidate();
    }

    /**
     * Uncovers the whole image.
     */
    public void reveal() {
        if (revealed) {
            return;
        }
        Arrays.fill(scratchedCells, true);
        scratchedCount = scratchedCells.length;
        revealed = true;
        if (coverBitmap != null) {
            coverBitmap.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
        if (revealListener != null) {
            revealListener.onRevealed(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (scratchAreaWidth <= 0 || scratchAreaHeight <= 0) {
            makeCover(w, h);
        }
    }

    private void makeCover(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        coverBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        coverBitmap.eraseColor(revealed ? Color.TRANSPARENT : COVER_COLOR);
        coverCanvas = new Canvas(coverBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (revealed) {
            return;
        }
        viewBounds.set(0, 0, getWidth(), getHeight());
        if (coverBitmap != null) {
            canvas.drawBitmap(coverBitmap, null, viewBounds, coverPaint);
        } else {
            canvas.drawColor(COVER_COLOR);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || revealed) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                lastX = x;
                lastY = y;
                scratch(x, y, x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                scratch(lastX, lastY, x, y);
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                scratch(lastX, lastY, x, y);
                return true;
            default:
                return true;
        }
    }

    /**
     * Clears the cover along the stroke from (x0, y0) to (x1, y1), in view coordinates.
     */
    private void scratch(float x0, float y0, float x1, float y1) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (coverCanvas != null) {
            float sx = (float) coverBitmap.getWidth() / width;
            float sy = (float) coverBitmap.getHeight() / height;
            erasePaint.setStrokeWidth(2 * brushRadius * Math.max(sx, sy));
            coverCanvas.drawLine(x0 * sx, y0 * sy, x1 * sx, y1 * sy, erasePaint);
        }

        int before = scratchedCount;
        float length = (float) Math.hypot(x1 - x0, y1 - y0);
        int steps = Math.max(1, (int) Math.ceil(length / (brushRadius / 2)));
        for (int s = 0; s <= steps; s++) {
            float t = (float) s / steps;
            markCells(x0 + (x1 - x0) * t, y0 + (y1 - y0) * t, width, height);
        }
        invalidate();

        if (scratchedCount != before) {
            float percent = (float) scratchedCount / scratchedCells.length;
            if (revealListener != null) {
                revealListener.onRevealPercentChangedListener(this, percent);
            }
            if (scratchedCount == scratchedCells.length) {
                reveal();
            }
        }
    }

    /**
     * Marks as scratched every grid cell whose centre lies under the brush at (x, y).
     */
    private void markCells(float x, float y, int width, int height) {
        float cellWidth = (float) width / GRID;
        float cellHeight = (float) height / GRID;
        int firstColumn = Math.max(0, (int) ((x - brushRadius) / cellWidth));
        int lastColumn = Math.min(GRID - 1, (int) ((x + brushRadius) / cellWidth));
        int firstRow = Math.max(0, (int) ((y - brushRadius) / cellHeight));
        int lastRow = Math.min(GRID - 1, (int) ((y + brushRadius) / cellHeight));
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                float dx = (column + 0.5f) * cellWidth - x;
                float dy = (row + 0.5f) * cellHeight - y;
                int cell = row * GRID + column;
                if (!scratchedCells[cell] && dx * dx + dy * dy <= brushRadius * brushRadius) {
                    scratchedCells[cell] = true;
                    scratchedCount++;
                }
            }
        }
    }
}
