/*
 * Draws one key as a framed label chosen from a fixed table, with a filled, differently coloured
 * look while pressed. The stored index is offset by one into the table, so index -1 shows the
 * first entry, and indexOf maps a key character back to such an index. onRefresh sizes the widget
 * to fit the widest entry of the table.
 */
package unnamed;

public final class SoftKey extends Widget {

    /**
     * Entries whose first character is special are drawn and measured as icons rather than text.
     */
    private static final String[] labels = Canvas2.split("-,Á,Â,¿,À,0,1,2,3,4,5,6,7,8,9,#,*,L,R", ',');

    private byte index;
    private boolean pressed;
    
    private int labelWidth(int i) {
        Canvas2 canvas = this.getCanvas();
        String keyLabel = labels[i];
        char first;
        if (MessageBuffer.isSpecialChar(first = keyLabel.charAt(0))) {
            return canvas.getFrameWidth(canvas.resolveIcon(MessageBuffer.charIndex(first)));
        }
        return canvas.measureText((byte)0, (byte)1, keyLabel, 0, keyLabel.length());
    }

    public SoftKey() {
        super(false);
        this.index = -1;
    }

    @Override
    protected void onPaint(Canvas2 canvas) {
        int width = this.getLayoutSize((byte)0);
        int height = this.getLayoutSize((byte)1);
        canvas.drawRect(this.pressed ? 0 : 10526880, 0, 0, width, height);
        if (this.pressed) canvas.fillRect(8925952, 1, 1, width - 2, height - 2);
        String keyLabel = labels[this.index + 1];
        char first;
        if (!MessageBuffer.isSpecialChar(first = keyLabel.charAt(0))) {
            canvas.drawText((byte)(this.pressed ? 1 : 0), keyLabel, this.pressed ? 16777215 : 10526880, width >> 1, height - 4, 17);
        } else {
            canvas.drawImage(canvas.resolveIcon(MessageBuffer.charIndex(first)), width >> 1, height >> 1, 3);
        }
        canvas.flush();
    }

    @Override
    protected void onRefresh(Canvas2 canvas) {
        int maxWidth = this.labelWidth(0);
        int i = 1;

        while (i < labels.length) {
            // Every entry is measured, so the preferred size does not depend on the current index.
            maxWidth = Math.max(maxWidth, this.labelWidth(i));
            ++i;
        }

        this.setPreferredSize(maxWidth + 2, canvas.getFontMetric((byte)3, (byte)1) + 5);
    }

    public static byte indexOf(final int keyChar) {
        for (int i = 0; i < SoftKey.labels.length; ++i) {
            if (SoftKey.labels[i].charAt(0) == keyChar) {
                // A match on entry n returns n - 1, so the third entry gives 1; a match on the
                // first entry returns -1, the same as no match.
                if (i > 0) {
                    return (byte)(i - 1);
                }
                break;
            }
        }
        return -1;
    }

    protected void copyTo(final Widget widget) {
        super.copyTo(widget);
        ((SoftKey)widget).setPressed(this.pressed).setIndex(this.index);
    }

    public byte getIndex() {
        return this.index;
    }

    public SoftKey setIndex(final byte index) {
        // A repaint is requested only when the index actually changes; setPressed follows the same
        // rule.
        if (index != this.index) {
            this.index = index;
            this.invalidatePaint();
        }
        return this;
    }

    public SoftKey setPressed(final boolean pressed) {
        if (pressed != this.pressed) {
            this.pressed = pressed;
            this.invalidatePaint();
        }
        return this;
    }
}
