/*
 * Builds the app's vector drawables in code: stroked action glyphs chosen by label, and a
 * placeholder tile. iconFor turns a label into a glyph kind, and action wraps that kind in a
 * Glyph. Each drawable maps a 24-by-24 design grid onto its bounds by translating and scaling the
 * canvas, then restores the canvas afterwards. Glyph switches colour while focused or selected.
 * Both drawables apply their stored alpha after every colour change. placeholderSide sizes the
 * placeholder's centred mark from the view size and display density.
 */
package com.xiaofeng.startv.repair;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class UiIcons {
    private UiIcons() {}

    /**
     * Matches the label exactly against six fixed strings and returns kinds 0 to 5 in that order.
     * Any other label, including null (equals is called on the literal), gives -1, which no branch
     * in Glyph.draw handles, so that drawable paints nothing.
     */
    public static int iconFor(String label) {
        if ("直播".equals(label)) return 0;
        if ("搜索".equals(label)) return 1;
        if ("收藏".equals(label)) return 2;
        if ("历史".equals(label)) return 3;
        if ("设置".equals(label)) return 4;
        if ("刷新".equals(label)) return 5;
        return -1;
    }

    /**
     * The side is the smaller of 42 density-scaled pixels and 28% of the shorter bound, floored at
     * 0. With density 3 and 1920x1080 the result is min(126, 302.4) = 126. A 100x100 view gives
     * min(126, 28) = 28.
     */
    public static float placeholderSide(int width, int height, float displayDensity) {
        return Math.max(0f, Math.min(displayDensity * 42f, Math.min(width, height) * 0.28f));
    }

    /**
     * sizePx only sets the intrinsic width and height; the glyph is always drawn stretched to
     * whatever bounds it receives.
     */
    public static Drawable action(String label, int sizePx) {
        return new Glyph(iconFor(label), sizePx);
    }

    public static Drawable placeholder(float displayDensity) {
        return new Placeholder(displayDensity);
    }

    /**
     * Fills its whole bounds with one colour, then strokes a square mark centred in the bounds,
     * sized by placeholderSide.
     */
    private static final class Placeholder extends Drawable {
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int alpha = 255;

        Placeholder(float density) {
            this.density = density;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF18212C);
            // setColor replaces the paint's alpha too, so the stored alpha has to be applied again
            // after each colour change.
            paint.setAlpha(alpha);
            canvas.drawRect(b, paint);
            float side = placeholderSide(b.width(), b.height(), density);
            // A zero or negative side (for example, from empty bounds) leaves only the background
            // fill.
            if (side <= 0f) return;
            int save = canvas.save();
            // The translation puts the square's top-left corner so that it is centred in the
            // bounds. The scale then makes one design unit equal side/24 pixels.
            canvas.translate(b.exactCenterX() - side / 2f, b.exactCenterY() - side / 2f);
            canvas.scale(side / 24f, side / 24f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.3f);
            paint.setColor(0xFF708095);
            paint.setAlpha(alpha);
            // Outer frame from 3 to 21, with two vertical rails at x = 7 and x = 17 running its
            // full height.
            canvas.drawRoundRect(3, 3, 21, 21, 2, 2, paint);
            canvas.drawLine(7, 3, 7, 21, paint);
            canvas.drawLine(17, 3, 17, 21, paint);
            // Draws short ticks at y = 7, 12 and 17 (the next step, 22, stops the loop), each
            // joining the frame edge to a rail on both sides.
            for (int y = 7; y < 21; y += 5) {
                canvas.drawLine(3, y, 7, y, paint);
                canvas.drawLine(17, y, 21, y, paint);
            }
            // Restores the save count taken before the transform, so the canvas leaves this method
            // as it came in.
            canvas.restoreToCount(save);
        }

        @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Line glyph for one kind. Its colour depends on the drawable state, and its drawn size comes
     * from its bounds.
     */
    private static final class Glyph extends Drawable {
        private final int kind;
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private int alpha = 255;

        Glyph(int kind, int size) {
            this.kind = kind;
            this.size = size;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Empty bounds would give a zero or negative scale factor, so nothing is drawn.
            if (b.width() <= 0 || b.height() <= 0) return;
            int color = 0xFFC8D0DC;
            // If either the focused or the selected state is present, the highlight colour is
            // used; otherwise the base colour stays.
            for (int state : getState()) {
                if (state == android.R.attr.state_focused || state == android.R.attr.state_selected) {
                    color = 0xFFE8C57C;
                }
            }
            paint.setColor(color);
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            int save = canvas.save();
            canvas.translate(b.left, b.top);
            // X and Y are scaled separately, so bounds that are not square stretch the glyph.
            canvas.scale(b.width() / 24f, b.height() / 24f);
            // The shared Path is cleared on every draw because kinds 0 and 2 append to it. Without
            // the rewind, old outlines would build up.
            path.rewind();
            if (kind == 0) {
                // Kind 0: a rounded box, two slanted lines meeting at (12,5) above it, and a
                // closed triangle inside.
                canvas.drawRoundRect(2, 5, 22, 20, 3, 3, paint);
                canvas.drawLine(8, 2, 12, 5, paint);
                canvas.drawLine(16, 2, 12, 5, paint);
                path.moveTo(10, 9); path.lineTo(16, 12.5f); path.lineTo(10, 16); path.close();
                canvas.drawPath(path, paint);
            } else if (kind == 1) {
                canvas.drawCircle(10.5f, 10.5f, 6.5f, paint);
                canvas.drawLine(15.5f, 15.5f, 21, 21, paint);
            } else if (kind == 2) {
                // Kind 2: ten vertices, 36 degrees apart, alternating between radius 9 and 4.3.
                // For example, i = 0 lies at -90 degrees, which is (12, 3), and i = 1 lies at -54
                // degrees on the inner radius.
                for (int i = 0; i < 10; i++) {
                    double angle = -Math.PI / 2 + i * Math.PI / 5;
                    float r = i % 2 == 0 ? 9f : 4.3f;
                    float x = 12 + (float) Math.cos(angle) * r;
                    float y = 12 + (float) Math.sin(angle) * r;
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                path.close();
                canvas.drawPath(path, paint);
            } else if (kind == 3) {
                canvas.drawCircle(12, 12, 8.5f, paint);
                canvas.drawLine(12, 7, 12, 12, paint);
                canvas.drawLine(12, 12, 16, 14, paint);
            } else if (kind == 4) {
                canvas.drawCircle(12, 12, 6.5f, paint);
                canvas.drawCircle(12, 12, 2.5f, paint);
                // Kind 4: eight spokes 45 degrees apart, each running from radius 7 to radius 10.
                // For example, i = 0 goes from (19,12) to (22,12), just outside the 6.5 ring.
                for (int i = 0; i < 8; i++) {
                    double angle = i * Math.PI / 4;
                    float x = (float) Math.cos(angle), y = (float) Math.sin(angle);
                    canvas.drawLine(12 + x * 7, 12 + y * 7, 12 + x * 10, 12 + y * 10, paint);
                }
            } else if (kind == 5) {
                // Kind 5: an arc that starts at -50 degrees and sweeps 285, leaving a 75-degree
                // gap, plus two lines forming a corner at (3,11).
                canvas.drawArc(4, 4, 20, 20, -50, 285, false, paint);
                canvas.drawLine(3, 6, 3, 11, paint);
                canvas.drawLine(3, 11, 8, 11, paint);
            }
            canvas.restoreToCount(save);
        }

        /**
         * Returning true makes the framework pass state changes to onStateChange, which
         * invalidates so the focus colour is redrawn.
         */
        @Override public boolean isStateful() { return true; }
        @Override protected boolean onStateChange(int[] state) { invalidateSelf(); return true; }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
