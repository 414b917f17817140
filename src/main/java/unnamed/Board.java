package unnamed;

/**
 * One-line text entry. Typed characters and multi-tap digit keys edit the text; when entry ends
 * every handler of {@link #getHandlers()} receives message 6000 with byte 0 = "has text" and
 * string 0 = the text (null when cancelled).
 * <p>
 * The input mode is 0 lower case, 1 capital first letter, 3 upper case, 2 digits, cycled 0, 1,
 * 3, 2 by the '#' key (index 14) while the mode key is enabled. The maximum length 0 means no
 * limit. Backspace enables key 17 (clear) as backspace, cancel enables cancelling with key 17 on an
 * empty text, confirm enables finishing with key 16 (fire).
 */
public class Board extends Element {

   /** Letters of the digit keys 0..9 for multi-tap, digit last. */
   private static final String[] KEY_LETTERS = {
      " 0", ".,?!'-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
   };

   /** A repeated press of the same digit key within this many ms cycles the last character. */
   private static final int MULTI_TAP_MS = 1000;

   private final Canvas2 handlers;

   private final StringBuffer text = new StringBuffer();

   private int inputMode;

   private int maxLength;

   private boolean modeKeyEnabled;

   private boolean backspaceEnabled;

   private boolean cancelEnabled;

   private boolean confirmEnabled;

   // multi-tap: digit key of the pending character (-1 none), how often pressed, when last
   private int tapKey = -1;

   private int tapCount;

   private long tapTime;

   public Board() {
      // The board itself is the sender of every message this list delivers.
      handlers = new Canvas2((Object)this);
      confirmEnabled = true;
      backspaceEnabled = true;
      cancelEnabled = true;
   }

   /** The handler list (Canvas2 handler role): add/remove MessageHandler. */
   public final Canvas2 getHandlers() {
      return handlers;
   }

   /** The text as it stands, "" when nothing is typed (4308 submits it as confirming does). */
   public String getText() {
      return text.toString();
   }

   public Element setText(String value) {
      text.setLength(0);
      if (value != null) {
         text.append(value);
      }
      // A new text ends any pending multi-tap, so the next digit key starts a new character.
      tapKey = -1;
      changed();
      return this;
   }

   public final int getInputMode() {
      return inputMode;
   }

   public final Board setInputMode(int inputMode) {
      this.inputMode = inputMode;
      tapKey = -1;
      return this;
   }

   /** Maximum length of the text; 0 means no limit. */
   public final Board setMaxLength(int maxLength) {
      this.maxLength = maxLength;
      // Shrinking the limit below the current length cuts the text at the end.
      if (maxLength > 0 && text.length() > maxLength) {
         text.setLength(maxLength);
         changed();
      }
      return this;
   }

   public final Board setModeKeyEnabled(boolean enabled) {
      modeKeyEnabled = enabled;
      return this;
   }

   public final Board setBackspaceEnabled(boolean enabled) {
      backspaceEnabled = enabled;
      return this;
   }

   public final Board setCancelEnabled(boolean enabled) {
      cancelEnabled = enabled;
      return this;
   }

   public final Board setConfirmEnabled(boolean enabled) {
      confirmEnabled = enabled;
      return this;
   }

   protected void copyTo(Widget target) {
      super.copyTo(target);
      ((Board)target).setInputMode(inputMode).setMaxLength(maxLength).setModeKeyEnabled(modeKeyEnabled)
         .setBackspaceEnabled(backspaceEnabled).setCancelEnabled(cancelEnabled).setConfirmEnabled(confirmEnabled);
   }

   /** Ends the entry: message 6000 to every handler, with the text or (cancelled) null. */
   private void finish(boolean confirmed) {
      String result = confirmed ? text.toString() : null;
      tapKey = -1;
      // The flag is true for every confirmed text, even an empty one; only a cancel sends false
      // and null.
      handlers.newMessage((short)6000).writeBoolValue(result != null).writeObject(result).send();
   }

   private boolean isFull() {
      return maxLength > 0 && text.length() >= maxLength;
   }

   /** Applies the input mode to a typed letter. */
   private char shape(char c) {
      // Mode 3 capitalises every letter. Mode 1 capitalises only at the start of the text and
      // after a space.
      if (inputMode == 3 || (inputMode == 1 && (text.length() == 0 || text.charAt(text.length() - 1) == ' '))) {
         return Character.toUpperCase(c);
      }
      return c;
   }

   private void append(char c) {
      text.append(c);
      changed();
   }

   protected boolean onChar(char c) {
      tapKey = -1;
      if (inputMode == 2 && (c < '0' || c > '9')) {
         // Digit mode takes digits only, but the character is still consumed.
         return true;
      }
      if (!isFull()) {
         append(shape(c));
      }
      return true;
   }

   protected boolean onKeyDown(byte key) {
      // Keys 4..13 are the digits 0..9. For example, key 6 is digit 2, which gives "abc2".
      if (key >= 4 && key <= 13) {
         int digit = key - 4;
         if (inputMode == 2) {
            tapKey = -1;
            if (!isFull()) {
               append((char)('0' + digit));
            }
            return true;
         }
         String letters = KEY_LETTERS[digit];
         long now = System.currentTimeMillis();
         // Pressing digit 2 three times within 1000 ms each gives a, then b, then c. The fourth
         // press gives 2 and the fifth wraps back to a. Cycling replaces a character, so it still
         // works on a full text.
         if (tapKey == digit && now - tapTime < MULTI_TAP_MS && text.length() > 0) {
            // Same key again: replace the pending character by the next one of the key.
            tapCount = (tapCount + 1) % letters.length();
            text.setLength(text.length() - 1);
            append(shape(letters.charAt(tapCount)));
         }
         else if (!isFull()) {
            tapCount = 0;
            append(shape(letters.charAt(0)));
         }
         else {
            // On a full text a new key adds nothing and leaves the pending tap unchanged.
            return true;
         }
         tapKey = digit;
         tapTime = now;
         return true;
      }
      switch (key) {
         case 14: {
            if (modeKeyEnabled) {
               // Key 14 is consumed only while the mode key is enabled; otherwise it passes on.
               BaseScreen.cycleState(this);
               tapKey = -1;
               return true;
            }
            return false;
         }
         case 15: {
            // '*' is a space.
            tapKey = -1;
            if (!isFull()) {
               append(' ');
            }
            return true;
         }
         case 16: {
            if (confirmEnabled) {
               finish(true);
               return true;
            }
            return false;
         }
         case 17: {
            tapKey = -1;
            // Key 17 deletes first and cancels only once the text is empty. With backspace
            // disabled, it cancels at once.
            if (backspaceEnabled && text.length() > 0) {
               text.setLength(text.length() - 1);
               changed();
               return true;
            }
            if (cancelEnabled) {
               finish(false);
               return true;
            }
            return false;
         }
         default:
            return false;
      }
   }

   protected void onAttach(Canvas2 canvas) {
      measure();
   }

   protected void onFontChanged(int font) {
      measure();
   }

   protected void onColorChanged(int color) {
      invalidatePaint();
   }

   protected void onState(byte state) {
      // Focus changes show or hide the caret.
      if (state == 0) {
         invalidatePaint();
      }
   }

   /** The preferred height is one text line; the width comes from the layout. */
   private void measure() {
      if (isAttached()) {
         setPreferredSize(-1, getCanvas().getFontMetric((byte)2, getFont()));
         invalidatePaint();
      }
   }

   private void changed() {
      if (isAttached()) {
         invalidatePaint();
      }
   }

   protected void onPaint(Canvas2 g) {
      byte font = getFont();
      String value = text.toString();
      int width = g.measureText((byte)0, font, value, 0, value.length());
      // Shows the end of a text wider than the field.
      int x = Math.min(0, getLayoutSize((byte)0) - width - 2);
      if (value.length() > 0) {
         g.drawText(font, value, getColor(), x, 0);
      }
      if (isFocused()) {
         int caret = x + width;
         g.drawLine(getColor(), caret, 0, caret, g.getFontMetric((byte)2, font) - 1);
      }
      g.flush();
   }
}
