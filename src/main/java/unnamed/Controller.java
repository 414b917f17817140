/*
 * Animates a widget that fills or empties itself with a dithered pattern of fillColor squares. A
 * level from 0 to maxLevel moves by direction times elapsed on each tick. Painting draws one full
 * rectangle when idle at maxLevel and nothing when idle at 0. Otherwise it draws a random but
 * frame-stable subset of stepSize cells. startFilling and startEmptying set the direction, and
 * emptying hides the widget once it reaches 0.
 */
package unnamed;

import java.util.Random;

public final class Controller extends Widget {

    private final Random random = new Random();
    private final long startTime = System.currentTimeMillis();
    /**
     * Side length in pixels of each dither cell; the constructor sets 5.
     */
    private int stepSize;
    private int fillColor;
    private int maxLevel;
    private int level;
    /**
     * -1 while emptying, 0 when idle, 1 while filling; onTick changes level only when this is
     * nonzero.
     */
    private int direction;

    public Controller setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
        return this;
    }

    public Controller setFillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public Controller setStepSize(int stepSize) {
        this.stepSize = stepSize;
        invalidatePaint();
        return this;
    }

    public Controller() {
        super(false);
        stepSize = 5;
        setTickMode((byte) 1);
    }

    /**
     * Copies the three settings; setStepSize runs last, so the copy's paint is also invalidated.
     */
    protected void copyTo(Widget widget) {
        super.copyTo(widget);
        ((Controller) widget).setFillColor(fillColor).setMaxLevel(maxLevel).setStepSize(stepSize);
    }


    protected void onPaint(Canvas2 canvas) {
        if (isFull()) {
            canvas.fillRect(fillColor, 0, 0, getLayoutSize((byte) 0), getLayoutSize((byte) 1));
            canvas.flush();
            return;
        }
        if (isCleared()) {
            return;
        }
        int y = 0;
        int x = 0;
        // Fixed seed keeps the dither pattern stable between frames
        random.setSeed(startTime);
        // threshold is 65535 * level / maxLevel; level 30 of 60 gives 32767, about half the cells.
        // Each cell draws the same random value every frame, so raising threshold only adds cells.
        // maxLevel must be positive, and level must stay below about 32768 to avoid int overflow.
        int threshold = (0 * (maxLevel - level) + 65535 * level) / maxLevel;
        for (y = 0; y < getLayoutSize((byte) 1); y += stepSize) {
            for (x = 0; x < getLayoutSize((byte) 0); x += stepSize) {
                if ((random.nextInt() & 0xffff) <= threshold) {
                    canvas.fillRect(fillColor, x, y, stepSize, stepSize);
                }
            }

        }

        canvas.flush();
    }

    private void setLevel(int level) {
        if (this.level != level) {
            // onTick stops the animation only when level lands exactly on 0 or maxLevel, so the
            // bounded value stored here is what ends it.
            this.level = Canvas2.clamp(level, 0, maxLevel);
            invalidatePaint();
        }
    }

    public boolean isFull() {
        if (direction == 0 && level == maxLevel) {
            return true;
        }
        return false;
    }

    public boolean isCleared() {
        if (direction == 0 && level == 0) {
            return true;
        }
        return false;
    }

    public boolean isAnimating() {
        if (direction == 0) {
            return false;
        }
        return true;
    }

    protected void onTick(int elapsed) {
        if (direction == 0) {
            return;
        }
        setLevel(level + direction * elapsed);
        // Emptying hides the widget once it reaches 0, while filling just stops at maxLevel.
        if (direction == -1 && level == 0) {
            direction = 0;
            setVisible(false);
        }
        if (direction == 1 && level == maxLevel) {
            direction = 0;
        }
    }

    /**
     * Sets level directly, without invalidating paint or changing visibility; reset(true) starts
     * at 0 and reset(false) starts at maxLevel.
     */
    public Controller reset(boolean empty) {
        direction = 0;
        int startLevel;
        if (!empty) {
            startLevel = maxLevel;
        } else {
            startLevel = 0;
        }
        level = startLevel;
        return this;
    }

    /**
     * From full, reveal shows the widget before emptying starts; an already cleared widget is left
     * alone, and one mid-animation just turns around.
     */
    public void startEmptying() {
        if (isFull()) {
            setLevel(maxLevel);
            reveal();
            direction = -1;
        } else if (isCleared()) {
        } else {
            direction = -1;
        }
    }

    /**
     * Mirrors startEmptying: reveal when cleared, do nothing when already full, otherwise turn
     * around.
     */
    public void startFilling() {
        if (isCleared()) {
            setLevel(0);
            reveal();
            direction = 1;
        } else if (isFull()) {
        } else {
            direction = 1;
        }
    }
}
