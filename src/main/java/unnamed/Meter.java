/*
 * Shows a value as a bar sized against a scale of 100, laid out horizontally when orientation is 0
 * and vertically otherwise, and animates the shown value towards a target. The target comes from
 * setValue or from a message whose first byte matches the meter's mode. onTick then moves value
 * towards the target and requests a repaint, and onPaint draws the bar with the back colour around
 * it. Setters return the meter, so calls can be chained.
 */
package unnamed;

public final class Meter extends Widget implements MessageHandler {
    
    /**
     * Largest step per 1000 units of elapsed time passed to onTick; the default 125 with an
     * elapsed of 40 gives a step of 5.
     */
    private int rate;
    private int value;
    private int target;
    private int backColor;
    private int barColor;
    private byte mode;
    private byte orientation;
    private byte fromEnd;

    /**
     * Starts with no colours (-1) and a rate of 125.
     */
    public Meter() {
        super(false);
        this.rate = 125;
        this.setBarColor(-1);
        this.setBackColor(-1);
        this.setTickMode((byte)2);
    }

    public Meter setBackColor(final int backColor) {
        this.backColor = backColor;
        return this;
    }

    public Meter setOrientation(final byte orientation) {
        this.orientation = orientation;
        return this;
    }

    public Meter setFromEnd(final byte fromEnd) {
        this.fromEnd = fromEnd;
        return this;
    }

    public Meter setMode(final byte mode) {
        this.mode = mode;
        return this;
    }

    public Meter setBarColor(final int barColor) {
        this.barColor = barColor;
        return this;
    }

    public Meter setValue(final int value) {
        // values outside 1..99 are shown at once, others are animated towards
        if (value <= 0 || value >= 100) {
            this.value = value;
        }
        this.target = value;
        this.invalidatePaint();
        return this;
    }

    public Meter setRate(final int rate) {
        this.rate = rate;
        return this;
    }

    @Override
    public void handle(final Object source, final MessageBuffer messageBuffer) {
        // Only messages with this opcode whose first byte equals this meter's mode are taken, and
        // the new target is read from the same buffer.
        if (messageBuffer.opcode == 4300 && messageBuffer.byteAt(0) == this.mode) {
            this.target = messageBuffer.intAt(0);
            // In mode 3 a rise takes effect at once, while a fall is still animated by onTick.
            if (this.target > this.value && this.mode == 3) {
                this.value = this.target;
            }
            this.invalidatePaint();
        }
    }

    @Override
    protected void onTick(final int elapsed) {
        // Integer division truncates, so a short tick can give a step of 0 and leave value
        // unchanged for that tick while a repaint is still requested.
        final int step = this.rate * elapsed / 1000;
        final int delta = this.target - this.value;
        if (delta != 0) {
            // Moves by half the gap, rounded away from zero and limited to step. With value 20,
            // target 60 and step 5, the half gap is (40+1)>>1 = 20, clamped to 5, giving 25. A gap
            // of 1 still moves by 1, so the target is reached.
            this.value += Canvas2.clamp(delta + Canvas2.sign(delta) >> 1, -step, step);
            this.invalidatePaint();
        }
    }

    protected void copyTo(final Widget widget) {
        // Only mode, colours, orientation and fromEnd are copied; rate, value and target stay as
        // the other meter has them.
        super.copyTo(widget);
        ((Meter)widget).setMode(this.mode).setBarColor(this.barColor).setBackColor(this.backColor).setOrientation(this.orientation).setFromEnd(this.fromEnd);
    }

    @Override
    protected void onPaint(final Canvas2 canvas) {
        final int value = this.value;
        final int barWidth;
        int barX;
        int barY;
        int barHeight;
        if (this.orientation == 0) {
            barWidth = Canvas2.interpolate(0, this.getLayoutSize((byte)0), value, 100);
            if (this.fromEnd != 0) {
                // With fromEnd set the bar grows from the far edge instead of from 0.
                barX = this.getLayoutSize((byte)0) - barWidth;
            }
            else {
                barX = 0;
            }
            barY = (barHeight = 0);
            barHeight = this.getLayoutSize((byte)1);
        }
        else {
            // Vertical case: the height scales with value instead and the bar takes the full
            // width.
            barHeight = Canvas2.interpolate(0, this.getLayoutSize((byte)1), value, 100);
            if (this.fromEnd != 0) {
                barY = this.getLayoutSize((byte)1) - barHeight;
            }
            else {
                barY = 0;
            }
            barX = 0;
            barWidth = this.getLayoutSize((byte)0);
        }
        // The back colour covers only the parts of the meter outside the bar, so the bar area is
        // left to the bar colour.
        if (this.backColor != -1) {
            // At most two of the four strips are non-empty: left and right when horizontal, where
            // barY is 0 and barHeight is full, and above and below when vertical.
            if (barX > 0) {
                canvas.fillRect(this.backColor, 0, 0, barX, this.getLayoutSize((byte)1));
            }
            if (barY > 0) {
                canvas.fillRect(this.backColor, barX, 0, barWidth, barY);
            }
            if (barX + barWidth < this.getLayoutSize((byte)0)) {
                canvas.fillRect(this.backColor, barX + barWidth, 0, this.getLayoutSize((byte)0) - barX - barWidth, this.getLayoutSize((byte)1));
            }
            if (barY + barHeight < this.getLayoutSize((byte)1)) {
                canvas.fillRect(this.backColor, barX, barY + barHeight, barWidth, this.getLayoutSize((byte)1) - barY - barHeight);
            }
        }
        // A bar colour of -1 leaves the bar unpainted.
        if (this.barColor != -1) {
            canvas.fillRect(this.barColor, barX, barY, barWidth, barHeight);
        }
        canvas.flush();
    }
}
