/*
 * Shows a short-lived text label in one of three palette colours, chosen by flags[1]. It is drawn
 * on layer 1 and disposes itself once its 1200-unit lifetime runs out.
 */
package unnamed;

public final class MeterBar extends FlagWidget {

    private static final int PALETTE[] = {
            0xffffff, 0xff4444, 0x44ff44
    };

    private final String label;

    public void update(int elapsed) {
        super.update(elapsed);
        if ((values[2] -= elapsed) < 0) {
            dispose();
        }
    }


    public void shift(byte dx, byte dy) {
        values[0] += dx * Map.tileSize;
        values[1] += dy * Map.tileSize;
    }

    public boolean contains(int x, int y) {
        return false;
    }


    public void draw(Canvas2 canvas, byte layer) {
        if (layer == 1) {
            // values[2]*15/1200 falls from 15 to 0 as time runs out, so the text rises from the
            // given y to 15 above it; with 600 left the offset is 7.
            canvas.drawText((byte) 1, label, PALETTE[flags[1]], values[0], values[1] + values[2] * 15 / 1200, 1);
        }
    }

    public MeterBar(String text, byte colorIndex, int x, int y) {
        super(2, 3);
        label = text;
        flags[1] = colorIndex;
        values[0] = (short) x;
        values[1] = (short) (y - 15);
        values[2] = 1200;
    }
}
