/*
 * Records finger strokes as Path and Paint pairs in two stacks, newest last: strokes holds what is
 * drawn and undone holds what undo removed. A touch sequence builds current, which is drawn live
 * and moved onto strokes when the finger lifts. Undo and redo move the newest entry between the
 * stacks. Every change to the stacks goes through changed, which redraws and tells each listener
 * whether undo and redo are now possible.
 */
package com.beardedhen.formhatcher.form.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent layer the user draws on with a finger. Every stroke is kept, with its colour and
 * width, so strokes can be undone and redone and drawn again onto a bitmap of another size.
 */
public class DrawableView extends View {

    /** Pen widths, thinnest first. */
    public enum StrokeWidth {
        /**
         * Values are dp. A stroke turns them into pixels with the screen density when it starts,
         * so MEDIUM on a density 2.0 screen is 8 px wide.
         */
        THIN(2), MEDIUM(4), NORMAL(6), THICK(10);

        private final int dp;

        StrokeWidth(int dp) {
            this.dp = dp;
        }
    }

    public interface UndoListener {
        void onUndoEnabledChange(boolean enabled);
        void onRedoEnabledChange(boolean enabled);
    }

    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        /**
         * Round joins and caps smooth sharp turns and line ends. The paint is fixed for the
         * stroke's life, so later colour or width changes affect only new strokes.
         */
        Stroke(int colour, float width) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(colour);
            paint.setStrokeWidth(width);
        }
    }

    private final List<Stroke> strokes = new ArrayList<Stroke>();
    private final List<Stroke> undone = new ArrayList<Stroke>();
    private final List<UndoListener> listeners = new ArrayList<UndoListener>();
    /**
     * The stroke under the finger, not yet on the undo stack. It is null when no touch is in
     * progress.
     */
    private Stroke current;
    private int colour = Color.BLACK;
    private StrokeWidth width = StrokeWidth.NORMAL;
    private boolean touchEnabled = true;

    public DrawableView(Context context) {
        super(context);
    }

    void setColour(int colour) {
        this.colour = colour;
    }

    void setWidth(StrokeWidth width) {
        this.width = width;
    }

    void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    void addUndoListener(UndoListener listener) {
        listeners.add(listener);
    }

    boolean hasStrokes() {
        return !strokes.isEmpty();
    }

    void undo() {
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            changed();
        }
    }

    void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            changed();
        }
    }

    void clear() {
        current = null;
        // Listeners are told only when something was removed, but an in-progress stroke is dropped
        // either way.
        if (!strokes.isEmpty() || !undone.isEmpty()) {
            strokes.clear();
            undone.clear();
            changed();
        }
    }

    /** Draws the strokes onto a canvas already transformed to this view's coordinates. */
    void drawStrokes(Canvas canvas) {
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStrokes(canvas);
        if (current != null) {
            canvas.drawPath(current.path, current.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false declines the gesture at its down event, so none of its later events
        // arrive here.
        if (!touchEnabled) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(colour, width.dp * getResources().getDisplayMetrics().density);
                current.path.moveTo(x, y);
                // a tap alone leaves a dot
                current.path.lineTo(x + 0.1f, y + 0.1f);
                break;
            case MotionEvent.ACTION_MOVE:
                // Guards against move or up events that arrive with no stroke started, such as
                // after a cancel.
                if (current != null) {
                    current.path.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    current.path.lineTo(x, y);
                    strokes.add(current);
                    // A new stroke discards the redo stack, so redo only replays strokes undone
                    // since the last drawing.
                    undone.clear();
                    current = null;
                    changed();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is thrown away without being added, so it never appears on
                // the undo stack.
                current = null;
                break;
        }
        // Redraws on every event so the live stroke follows the finger.
        invalidate();
        return true;
    }

    private void changed() {
        invalidate();
        for (UndoListener listener : listeners) {
            // Both flags are sent on every change, even when a flag did not change.
            listener.onUndoEnabledChange(!strokes.isEmpty());
            listener.onRedoEnabledChange(!undone.isEmpty());
        }
    }
}
