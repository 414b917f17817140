/*
 * Chooses among SoftKey widgets from key input and hands focus on, sending its notifications
 * through its own Canvas2 handler set. visit walks the widget tree to find keys by index or
 * widgets by id, leaving the hit in _target; search limits that to the cells after a key, and
 * findNeighbor moves between keys sideways, climbing into parent grids at an edge. The first key
 * is made current on attach, and moveBy and the index lookup in onKeyDown release any pressed
 * widget before changing the current key.
 */
package unnamed;

/**
 * Drives a column of SoftKey widgets: one key is current (bold, white), and pressing it hands
 * focus to the first widget with id 32 found below it in the same grid column.
 */
public final class SelectionController extends Widget implements MessageHandler, Host {

   /**
    * Sends 7000 when the current key changes, 7001 when the current key has nothing to focus, and
    * 7002 on every press or release.
    */
   private final Canvas2 _handlers;

   /**
    * Result slot for visit and search: the node the last successful lookup matched.
    */
   private Object _target;

   private SoftKey _current;

   /**
    * True while focus has been handed to the widget found for the current key.
    */
   private boolean _pressed;

   public Canvas2 getHandlers() {
      return _handlers;
   }

   public SelectionController() {
      super(false);
      _handlers = new Canvas2(this);
   }

   /**
    * Reached through the Board registration made in setPressed; opcode 6000 releases the sender.
    */
   public final void handle(Object sender, MessageBuffer buffer) {
      switch(buffer.opcode) {
         case 6000: {
            setPressed((Widget)sender, false);
            break;
         }
      }
   }

   /**
    * Events 1 and 2 from an Observable registered in setPressed release it.
    */
   public final void onEvent(Observable sender, byte property, int value) {
      switch(property) {
         case 2:
         case 1: {
            setPressed((Widget)sender, false);
            break;
         }
      }
   }

   /**
    * Looks for id 32 in the cells after the key's (see search); null if none.
    */
   private Widget findCurrent(SoftKey key) {
      return search(key, (byte)2, 32) ? (Widget)_target : null;
   }

   private Element findCurrentElement(SoftKey key) {
      if (search(key, (byte)2, 31)) {
         return (Element)_target;
      }
      // The current key is expected to have an element with id 31 below it to restyle; a key without
      // one is an error.
      throw Canvas2.error(860500808);
   }

   /**
    * Codes 0 and 2 move the current key back or forward, wrapping at the ends; 16 presses and 17
    * releases, each only when the state allows, otherwise the code falls through to the index
    * lookup below.
    */
   protected final boolean onKeyDown(byte keyCode) {
      boolean result;
      switch(keyCode) {
         case 0: {
            moveBy(-1);
            result = true;
            break;
         }
         case 2: {
            moveBy(1);
            result = true;
            break;
         }
         case 16: {
            if (!_pressed) {
               focusCurrent();
               result = true;
            }
            else {
               result = false;
            }
            break;
         }
         case 17: {
            if (_pressed) {
               setPressed(findCurrent(_current), false);
               result = true;
            }
            else {
               result = false;
            }
            break;
         }
         default: {
            result = false;
            break;
         }
      }
      // A key code no case above took is tried as a key index, and only a found widget with id 30
      // becomes current and is focused.
      if (!result && visit(this, (byte)1, keyCode) && ((Widget)_target).getId() == 30) {
         SoftKey key = (SoftKey)_target;
         // A pressed widget is released first, as moveBy does.
         if (_pressed) {
            setPressed(findCurrent(_current), false);
         }
         setCurrent(key);
         focusCurrent();
         result = true;
      }
      return result;
   }

   /**
    * Makes the key with this index current without focusing it; an unknown index changes nothing.
    */
   public final SelectionController activate(byte index) {
      if (visit(this, (byte)1, index)) {
         setCurrent((SoftKey)_target);
      }
      return this;
   }

   /**
    * With no id-32 widget for the current key, nothing is pressed and 7001 reports the key
    * instead.
    */
   public final SelectionController focusCurrent() {
      Widget widget;
      if ((widget = findCurrent(_current)) != null) {
         setPressed(widget, true);
      }
      else {
         _handlers.newMessage((short)7001).writeObject(_current).send();
      }
      return this;
   }

   /**
    * The old key's element goes back to font 0, color 0, the new one gets font 1, color 16777215,
    * and 7000 is sent; passing null clears the current key without a message.
    */
   private void setCurrent(SoftKey current) {
      if (current != _current) {
         if (_current != null) {
            findCurrentElement(_current).setFont((byte)0).setColor(0);
         }
         if ((_current = current) != null) {
            findCurrentElement(_current).setFont((byte)1).setColor(16777215).invalidatePaint();
            _handlers.newMessage((short)7000).writeObject(current).send();
         }
      }
   }

   /**
    * The 7002 message goes out before the state changes. Pressing first sets every key unpressed,
    * then marks only the current key pressed and focuses the widget; releasing sets every key
    * pressed and takes focus back. The widget is registered as a message or event source only
    * while pressed, so handle and onEvent can release it; on release widget may be null.
    */
   private void setPressed(Widget widget, boolean pressed) {
      _handlers.newMessage((short)7002).writeBoolValue(_pressed = pressed).writeObject(_current).writeObject(widget).send();
      if (pressed) {
         visit(this, (byte)0, 0);
         _current.setPressed(true);
         widget.setFocused(true);
         if (widget instanceof Board) {
            ((Board)widget).getHandlers().add((MessageHandler)this);
         }
         if (widget instanceof Observable) {
            ((Observable)widget).addListener(this);
         }
      }
      else {
         visit(this, (byte)0, 1);
         setFocused(true);
         if (widget instanceof Board) {
            ((Board)widget).getHandlers().remove((MessageHandler)this);
         }
         if (widget instanceof Observable) {
            ((Observable)widget).removeListener(this);
         }
      }
   }

   protected final void onAttach(Canvas2 canvas) {
      // A widget with id 30 must exist or attaching fails; the first one found is walked back to the
      // start of its column.
      visit(this, (byte)0, 1);
      if (visit(this, (byte)2, 30)) {
         // walk back to the first key of the column
         SoftKey previous;
         do {
            previous = (SoftKey)_target;
            _target = findNeighbor(previous, -1);
         }
         while (_target != null);
         setCurrent(previous);
      }
      else {
         throw Canvas2.error(859910216);
      }
   }

   /**
    * Releases before moving and, if it was pressed, presses the new key's widget afterwards, or
    * just keeps focus here when there is none. Example: keys A, B, C; moving by 1 from C finds no
    * neighbour, so it walks back from C to A and A becomes current.
    */
   private void moveBy(int dy) {
      SoftKey key, current;
      boolean pressed = _pressed;
      if (pressed) {
         setPressed(findCurrent(_current), false);
      }
      SoftKey walkedFrom, walkedTo = _current;
      if ((current = (SoftKey)findNeighbor(walkedTo, dy)) != null) {
         setCurrent(current);
      }
      else {
         // wrap around to the opposite end
         do {
            // Walks the other way until no neighbour is left; key stays non-null until that last
            // step, and walkedTo then holds the far end.
            walkedTo = (key = (SoftKey)findNeighbor(walkedFrom = walkedTo, -dy)) != null ? key : walkedFrom;
         }
         while (key != null);
         setCurrent(walkedTo);
      }
      if (pressed) {
         Widget widget;
         if ((widget = findCurrent(_current)) != null) {
            setPressed(widget, true);
         }
         else {
            setFocused(true);
         }
      }
   }

   // mode 0 sets the pressed state of every key, 1 finds a key by index, 2 finds a widget by id
   private boolean visit(Widget node, byte mode, int value) {
      boolean result;
      switch(mode) {
         case 0: {
            if (node instanceof SoftKey) {
               ((SoftKey)node).setPressed(value != 0);
            }
            result = false;
            break;
         }
         case 1: {
            result = false;
            if ((node instanceof SoftKey)) {
               if (((SoftKey)node).getIndex() == value) {
                  _target = node;
                  result = true;
               }
               else {
                  result = false;
               }
            }
            break;
         }
         case 2: {
            result = false;
            if (node.getId() == value) {
               _target = node;
               result = true;
            }
            else {
               result = false;
            }
            break;
         }
         default: {
            result = false;
            break;
         }
      }
      // Mode 0 never matches, so it reaches every node; modes 1 and 2 stop at the first match,
      // node before its children.
      if (!result) {
         int limit = node.getChildCount(), index = 0;
         while (index < limit) {
            if (visit(node.getChildAt(index), mode, value)) {
               result = true;
               break;
            }
            ++index;
         }
      }
      return result;
   }

   /**
    * Scans the key's parent grid in the key's axis-1 cell, over the axis-0 cells from the one
    * after the key's to the last, visiting each child's subtree. Example: key at cell 2 of cells 0
    * to 5 tries 3, 4, 5 in order. The key must have a parent.
    */
   private boolean search(Widget node, byte mode, int value) {
      Widget container = node.getParent();
      int column = node.getGridCell((byte)1),
      row = 1 + node.getGridCell((byte)0);
      int last = container.getFirstCell((byte)0) + container.getCellCount((byte)0) - 1;
      while (row <= last) {
         Widget widget;
         if ((widget = container.findChild(row, column)) != null && visit(widget, mode, value)) {
            return true;
         }
         ++row;
      }
      return false;
   }

   /**
    * Steps dy cells along axis 1 in the same axis-0 cell, skipping empty cells, until a child
    * turns up or the range ends. If none, it climbs: the container's own neighbour is found the
    * same way and its child at the near edge is returned, the last cell for dy -1, else the first.
    * Example: cells 0 to 2, widget at 2, dy 1: 3 is out of range, so the next container's first
    * cell is taken. Climbing stops at the SelectionController.
    */
   private static Widget findNeighbor(Widget widget, int dy) {
      Widget container;
      if ((container = widget.getParent()) != null) {
         Widget neighbor;
         int row = widget.getGridCell((byte)0),
         column = dy + widget.getGridCell((byte)1);
         for (;;) {
            neighbor = null;
            if (Canvas2.inRange(column - container.getFirstCell((byte)1), 0, container.getCellCount((byte)1) - 1)) {
               if ((neighbor = container.findChild(row, column)) != null) {
                  break;
               }
               column += dy;
            }
            else {
               break;
            }
         }
         if (neighbor == null && !((container instanceof SelectionController))) {
            if ((neighbor = findNeighbor(container, dy)) != null) {
               return neighbor.findChild(widget.getGridCell((byte)0), neighbor.getFirstCell((byte)1) + ((dy == -1) ? (neighbor.getCellCount((byte)1) - 1) : 0));
            }
            else {
               return null;
            }
         }
         else {
            return neighbor;
         }
      }
      else {
         return null;
      }
   }
}
