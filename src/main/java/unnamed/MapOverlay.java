/*
 * Draws a tile map into a bitmap, one pixel per tile, centred on an origin set by messages. Tiles
 * are kept in 16x16 chunks, each in a slot of packed 4-bit tiles: markArea binds chunks to slots,
 * and drawSlot copies tiles from the live map into a slot or from a slot into the bitmap. A worker
 * thread started at attach runs onPacket, loading requested chunks from the resource context and
 * saving evicted modified ones. The two threads talk through three queues (load requests, loaded
 * slot indices, saves), and onTick drains the loaded slots and redraws them.
 */
package unnamed;

import java.io.IOException;

public final class MapOverlay extends Widget implements PacketListener, MessageHandler {

   /**
    * Set by message 4000 under this lock and read under it, since the worker thread reads it too.
    */
   private Map map;
   private int slotCount;
   /**
    * The origin is the tile at the view's centre; originX of -1 means no position has arrived yet
    * (see isReady). halfWidth and halfHeight are the view size halved, rounded down.
    */
   private int originX = -1, originY, halfWidth, halfHeight, viewWidth, viewHeight;
   private int level;
   /**
    * SLOT_FIELDS ints per slot: chunk column, chunk row, level, time last touched and state.
    */
   private int[] slots;
   /**
    * touchSlot stores times relative to this, so they fit an int.
    */
   private long startTime;
   private Bitmap canvas;
   /**
    * UI thread to worker: one SLOT_MSG_LENGTH request per chunk to load.
    */
   private MessageBuffer slotQueue;
   /**
    * Worker to UI thread: one byte per loaded slot, drained in onTick.
    */
   private MessageBuffer dirtyQueue;
   /**
    * UI thread to worker: SAVE_MSG_LENGTH bytes per modified slot to save.
    */
   private MessageBuffer saveQueue;
   /**
    * Backing array of tileBuffer: SLOT_DATA_LENGTH bytes per slot, slot n at offset n << 7,
    * written by both threads.
    */
   private byte[] tileData;
   private MessageBuffer tileBuffer;
   private short bubbleId;
   /**
    * pendingRedraw asks onTick to copy the area around the origin from the map; dirty asks it to
    * redraw the whole view from the slots.
    */
   private boolean pendingRedraw, dirty;

   /**
    * A chunk is 16x16 tiles at 4 bits, so 128 bytes; a save is x and y (2 bytes each), level (1)
    * and the data, 133 bytes; a load request is slot, x, y and level, 6 bytes. X to STATE index a
    * slot's fields, FREE to MODIFIED are its states.
    */
   private static final int SLOT_CHUNK_SIZE = 16, SLOT_SHIFT = 4, SLOT_DATA_LENGTH = 128, SAVE_MSG_LENGTH = 2+2+1+SLOT_DATA_LENGTH,
      DIRTY_TILE_MSG_LENGTH = 1, SLOT_MSG_LENGTH = 1+2+2+1, SLOT_FIELDS = 5, UNINITIALIZED = -1,
      X = 0, Y = 1, LEVEL = 2, STARTED = 3, STATE = 4,
      FREE = 0, QUEUED = 1, READY = 3, MODIFIED = 4;

   private int getSlotY(int slot) {
      return slots[slot * SLOT_FIELDS + Y];
   }

   private int getSlotState(int slot) {
      return slots[slot * SLOT_FIELDS + STATE];
   }

   private int getSlotLevel(int slot) {
      return slots[slot * SLOT_FIELDS + LEVEL];
   }

   private int getSlotX(int slot) {
      return slots[slot * SLOT_FIELDS + X];
   }

   private void setSlotState(int slot, int state) {
      slots[slot * SLOT_FIELDS + STATE] = state;
   }

   /**
    * Marks the slot as just used, for markArea's least-recently-used choice.
    */
   private void touchSlot(int slot) {
      slots[slot * SLOT_FIELDS + STARTED] = (int)(System.currentTimeMillis() - startTime);
   }

   public void handle(Object sender, MessageBuffer message) {
      switch(message.opcode) {

         // The map arrives; notifyAll wakes threads waiting on this object, and both flags make
         // the next tick rebuild the view.
         case 4000: {
            synchronized(this) {
               map = (Map)message.getConstant(0);
               notifyAll();
            }
            dirty = pendingRedraw = true;
            break;
         }

         // A new origin and level get the same full rebuild.
         case 4303: {
            originX = message.intAt(0);
            originY = message.intAt(1);
            level = message.intAt(2);
            dirty = pendingRedraw = true;
            break;
         }

         case 4314:
         case 4315: {
            invalidatePaint();
            break;
         }

         // Moves the origin one tile in dir and scrolls the bitmap the other way; the first
         // markArea then copies from the map the new edge of the 7x7 block around the origin, and
         // the second redraws the view edge the scroll exposed. Example for dir 1: column originX
         // + 3, rows originY - 3 to originY + 3, then the view's last column originX - halfWidth +
         // viewWidth - 1.
         case 4309: {
            byte dir = message.byteAt(0);
            int dx, dy;
            originX += (dx = Map.dx(dir)); originY += (dy = Map.dy(dir));
            this.canvas.scroll(-dx, -dy);
            switch(dir) {
               case 3: { // left
                  markArea(originX - (ALGORITHM_MARGIN_X), originY - (ALGORITHM_MARGIN_Y), 1, 7, true);
                  markArea(originX - (halfWidth), originY - (halfHeight), 1, viewHeight, false);
                  break;
               }
               case 1: { // right
                  markArea(originX + (ALGORITHM_MARGIN_X), originY - (ALGORITHM_MARGIN_Y), 1, 7, true);
                  markArea(originX - halfWidth + viewWidth - 1, originY - (halfHeight), 1, viewHeight, false);
                  break;
               }
               case 0: { // up
                  markArea(originX - (ALGORITHM_MARGIN_X), originY - (ALGORITHM_MARGIN_Y), 7, 1, true);
                  markArea(originX - (halfWidth), originY - (halfHeight), viewWidth, 1, false);
                  break;
               }
               case 2: { // down
                  markArea(originX - (ALGORITHM_MARGIN_X), originY + (ALGORITHM_MARGIN_Y), 7, 1, true);
                  markArea(originX - (halfWidth), originY - (halfHeight) + viewHeight - 1, viewWidth, 1, false);
                  break;
               }
            }
            invalidatePaint();
            break;
         }
      }
   }

   public MapOverlay() {
      super(false);
      setOpaque(true);
      setTickMode((byte)2);
   }

   /**
    * The bitmap and slot tables are sized from the view size in onAttach.
    */
   public final MapOverlay setViewHeight(int height) {
      viewHeight = height;
      halfHeight = height >> 1;
      setPreferredSize(viewWidth, height);
      return this;
   }

   public final MapOverlay setViewWidth(int width) {
      viewWidth = width;
      halfWidth = width >> 1;
      setPreferredSize(width, viewHeight);
      return this;
   }

   /**
    * Ready once both a map and an origin have arrived.
    */
   private boolean isReady() {
      synchronized(this) {
         return map != null && originX != UNINITIALIZED;
      }
   }

   /**
    * Modified slots are queued for saving before the tables are dropped; the worker keeps its own
    * saveQueue reference and finishes those saves.
    */
   protected void onDetach() {
      int slot = 0;
      while(slot < slotCount) {
         if(getSlotState(slot) == MODIFIED) {
            flushSlot(slot);
            setSlotState(slot, READY);
         }
         ++slot;
      }
      if(canvas != null) {
         canvas.dispose();
         canvas = null;
      }
      // The worker writes tileData and dirtyQueue under this lock, so it never sees them half dropped.
      synchronized(this) {
         slots = null;
         tileBuffer = null;
         tileData = null;
         dirtyQueue = null;
         slotQueue = null;
         saveQueue = null;
      }
   }

   private int readTile(int slot, int x, int y) {
      return readNibble(tileData, slot << 7, x, y);
   }

   // two tiles per byte, the even x in the high nibble
   private static int readNibble(byte[] tileData, int position, int x, int y) {
      // Example: x 3, y 1 is byte (16 + 3) >> 1 = 9, low nibble.
      return (tileData[position + (((y << SLOT_SHIFT) + x) >> 1)]
         >> ((x & 1) == 0 ? 4 : 0)) & 0xf;
   }

   /**
    * Replaces one nibble and keeps the other tile in the byte.
    */
   private void writeNibble(int slot, int x, int y, int index) {
      if((x & 1) != 0) {
         tileData[(slot << 7) + (((y << SLOT_SHIFT) + x) >> 1)] = (byte)
            ((tileData[(slot << 7) + (((y << SLOT_SHIFT) + x) >> 1)] & 0xf0) | (index & 0xf));
      }
      else {
         tileData[(slot << 7) + (((y << SLOT_SHIFT) + x) >> 1)] = (byte)
            ((tileData[(slot << 7) + (((y << SLOT_SHIFT) + x) >> 1)] & 0xf) |
               ((index << 4) & 0xf0));
      }
   }

   /**
    * Retries tryConsume until the queue has room for a whole message, then writes x, y, level and
    * the slot's 128 bytes in the order onPacket reads them, and publishes it.
    */
   private void flushSlot(int slot) {
      while(!saveQueue.tryConsume(SAVE_MSG_LENGTH, 0));
      saveQueue.writeShort((short)getSlotX(slot)).writeShort((short)getSlotY(slot)).writeByte((byte)getSlotLevel(slot)).write(tileData, slot << 7, SLOT_DATA_LENGTH);
      saveQueue.addReady(SAVE_MSG_LENGTH);
   }

   /**
    * Before ready, fills the layout area instead of drawing the bitmap; the bubble image is drawn
    * at the view centre either way.
    */
   protected void onPaint(Canvas2 screen) {
      if(!isReady()) {
         screen.fillRect(0, 0, 0, getLayoutSize((byte)0), getLayoutSize((byte)1));
      }
      else {
         canvas.draw(screen, 0, 0);
      }
      screen.drawImage(bubbleId, halfWidth, halfHeight, 1 + 2);
      screen.flush();
   }

   /**
    * Example: a 40 by 40 view gives (40 + 30) >> 4 = 4 chunk columns and rows, so 25 slots. Slot
    * indices travel as one unsigned byte, so only indices up to 255 round-trip. A new worker
    * starts on each attach, with the resource context, slotQueue and saveQueue as config constants
    * 0, 1 and 2.
    */
   protected void onAttach(Canvas2 screen) {
      bubbleId = screen.getImageId("PlayerBubble");
      canvas = screen.createBitmap(viewWidth, viewHeight);
      canvas.fill(0);
      final int columns = (viewWidth + SLOT_CHUNK_SIZE - 1 + SLOT_CHUNK_SIZE - 1) >> SLOT_SHIFT,
         rows = (viewHeight + SLOT_CHUNK_SIZE - 1 + SLOT_CHUNK_SIZE - 1) >> SLOT_SHIFT;
      startTime = System.currentTimeMillis();
      this.slotCount = (columns + 1) * (rows + 1);
      slots = new int[this.slotCount * SLOT_FIELDS];
      tileBuffer = new MessageBuffer(this.slotCount << 7, false);
      tileData = tileBuffer.getRawData();
      dirtyQueue = new MessageBuffer(columns * rows * DIRTY_TILE_MSG_LENGTH, false);
      saveQueue = new MessageBuffer(SAVE_MSG_LENGTH * Math.max(rows, columns), false);
      slotQueue = new MessageBuffer(columns * rows * SLOT_MSG_LENGTH << 1, false);
      (new Worker(this, false,
         new MessageBuffer(false, false, false, false).writeObject(screen.getResourceContext()).writeObject(slotQueue).writeObject(saveQueue))).start();
   }

   /**
    * The 7x7 block around the origin, 3 tiles each side, is the part copied from the map.
    */
   private static final int ALGORITHM_MARGIN_X = 3;
   private static final int ALGORITHM_MARGIN_Y = 3;

   /**
    * Worker loop: each pass takes at most one load request and one save; with both queues empty it
    * sleeps 250 ms while attached and returns once detached.
    */
   public void onPacket(MessageBuffer payload) {
      Canvas2 context = (Canvas2)payload.getConstant(0);
      MessageBuffer chunks = (MessageBuffer)payload.getConstant(1);
      MessageBuffer saves = (MessageBuffer)payload.getConstant(2);
      MessageBuffer queue = new MessageBuffer(SLOT_DATA_LENGTH, false);
      for(;;) {
         boolean pending, saved;
         pending = chunks.takeAvailable(SLOT_MSG_LENGTH, false, -1) != -1;
         if(pending) {
            int slot = chunks.readUnsignedByte();
            int x = chunks.readUnsignedShort();
            int y = chunks.readUnsignedShort();
            int slotLevel = chunks.readUnsignedByte();
            // Frees the whole 6-byte message (the writer reserves and publishes SLOT_MSG_LENGTH too).
            chunks.addCount(SLOT_MSG_LENGTH);
            // onDetach drops the slots and queues while this worker may still run: a load queued
            // for them is dropped (the fields are null, or belong to a later attach), and the worker
            // goes on saving what onDetach flushed.
            if(chunks != slotQueue) {
               continue;
            }
            boolean loaded = false;
            try {
               queue.rewind();
               // The reply fills queue with SLOT_DATA_LENGTH bytes in the same packed layout as a
               // slot.
               loaded = context.loadTile(x, y, slotLevel, queue);
            }
            catch(IOException e) {
               // A chunk that fails to load is still reported, so it is drawn with what the map wrote.
               Canvas2.log((byte)2, 1479749943, e);
            }
            MessageBuffer dirty;
            synchronized(this) {
               // The same check under the lock drops a load that a detach overtook.
               if(chunks != slotQueue) {
                  continue;
               }
               if(loaded) { // copy the non-empty tiles of the reply into the slot
                  // Reply tiles of 0 leave the slot's tile as it is, so tiles copied from the map
                  // while the load was pending are kept.
                  byte[] data = queue.getRawData();
                  for(int row = 0; row < SLOT_CHUNK_SIZE; row++) {
                     for(int column = 0; column < SLOT_CHUNK_SIZE; column++) {
                        int tile;
                        if((tile = readNibble(data, 0, column, row)) != 0) {
                           writeNibble(slot, column, row, tile);
                        }
                     }
                  }
               }
               dirty = dirtyQueue;
            }
            while(!dirty.tryConsume(DIRTY_TILE_MSG_LENGTH, 0));
            dirty.writeByte((byte)slot).addReady(DIRTY_TILE_MSG_LENGTH);
         }
         // The save's data follows its header, so saveTile is handed saves positioned at it; on
         // failure the 128 bytes are skipped so the read position reaches the next message.
         saved = saves.takeAvailable(SAVE_MSG_LENGTH, false, -1) != -1;
         if(saved) {
            int x = saves.readUnsignedShort();
            int y = saves.readUnsignedShort();
            int slotLevel = saves.readUnsignedByte();
            try {
               context.saveTile(saves, x, y, slotLevel);
            }
            catch(IOException e) {
               Canvas2.log((byte)2, 1480931396, e);
               saves.skipBytes(SLOT_DATA_LENGTH);
            }
            finally { saves.addCount(SAVE_MSG_LENGTH); }
         }
         if(!pending && !saved) {
            // nothing more to do
            if(isAttached()) {
               Canvas2.sleep(250);
               continue;
            }
            return;
         }
      }
   }

   /**
    * Drains at most four loaded slots per tick; a slot loaded for another level is not drawn.
    */
   protected void onTick(int delta) {
      if(isReady()) {
         if(pendingRedraw) {
            // 7 = 1 + 2 * 3 tiles each way, centred on the origin.
            markArea(originX - (ALGORITHM_MARGIN_X), originY - (ALGORITHM_MARGIN_Y), 1 + (2 * ALGORITHM_MARGIN_X), 1 + (2 * ALGORITHM_MARGIN_Y), true);
            pendingRedraw = false;
         }
         if(dirty) {
            markArea(originX - (halfWidth), originY - (halfHeight), viewWidth, viewHeight, false);
            invalidatePaint();
            dirty = false;
         }
         for(int count = 0; count < 4; count++) {
            if(dirtyQueue.takeAvailable(DIRTY_TILE_MSG_LENGTH, false, -1) != -1) {
               int slot = dirtyQueue.readUnsignedByte();
               dirtyQueue.addCount(DIRTY_TILE_MSG_LENGTH);
               if(getSlotLevel(slot) == level) {
                  drawSlot(slot, 0, 0, SLOT_CHUNK_SIZE, SLOT_CHUNK_SIZE, false);
               }
               // Map changes written while the load was pending keep the slot MODIFIED, to be saved.
               if(getSlotState(slot) != MODIFIED) {
                  setSlotState(slot, READY);
               }
               invalidatePaint();
            }
            else {
               break;
            }
         }
      }
   }

   // fromMap copies the map's tiles into the slot, otherwise the slot is drawn into the bitmap
   private void drawSlot(int slot, int left, int top, int width, int height, boolean fromMap) {
      Map map;
      synchronized(this) {
         map = this.map;
      }
      final int column = getSlotX(slot),
         row = getSlotY(slot);
      touchSlot(slot);
      boolean modified = false;
      // The window is in tile coordinates: from the map, the map's view of viewSize tiles placed
      // so the player's tile lands on the origin; to the bitmap, the view's top-left tile.
      int windowX, windowY, spanX, spanY;
      if(fromMap) {
         windowX = originX - map.getPlayer().getTileX();
         windowY = originY - map.getPlayer().getTileY();
         spanX = map.viewSize; spanY = map.viewSize;
      }
      else {
         windowX = originX - (halfWidth);
         windowY = originY - (halfHeight);
         spanX = viewWidth; spanY = viewHeight;
      }
      int chunkX = column << SLOT_SHIFT;
      int startX = Math.max(windowX, chunkX + left);
      int right = chunkX + left + width;
      int chunkY = row << SLOT_SHIFT;
      int startY = Math.max(windowY, chunkY + top);
      int bottom = chunkY + top + height;
      // Clips the slot rectangle to the window. Example: column 2 (tiles 32 to 47), left 0, width
      // 16, windowX 40, span 20: startX 40, width min(60, 48) - 40 = 8, slot x 8, bitmap x 0.
      int clippedWidth = Math.min(windowX + spanX, right) - startX;
      int clippedHeight = Math.min(windowY + spanY, bottom) - startY;
      if(clippedWidth > 0 && clippedHeight > 0) {
         int slotY = startY - (row << SLOT_SHIFT), slotX = startX - (column << SLOT_SHIFT), destY = startY - windowY, destX = startX - windowX;
         for(int dy = 0; dy < clippedHeight; dy++) {
            for(int dx = 0; dx < clippedWidth; dx++) {
               int tileY = slotY + dy, tileX = slotX + dx;
               if(fromMap) {
                  int tile;
                  // Map tile 0 is never copied; the first tile that differs from the slot marks it
                  // modified, and after that tiles are written without comparing.
                  if((tile = map.tileAt(destX + dx, destY + dy)) != 0) {
                     if(!modified) {
                        if(readTile(slot, tileX, tileY) != tile) {
                           modified = true;
                           writeNibble(slot, tileX, tileY, tile);
                        }
                     }
                     else {
                        writeNibble(slot, tileX, tileY, tile);
                     }
                  }
               }
               else {
                  int tile = readTile(slot, tileX, tileY);
                  // One pixel per tile, coloured by Map.colorOf.
                  canvas.drawPixel(Map.colorOf(tile), destX + dx, destY + dy);
               }
            }
         }
      }
      if(modified) {
         setSlotState(slot, MODIFIED);
      }
   }

   /**
    * Covers the tile rectangle chunk by chunk; >> 4 floors negatives too, so tile -1 is in chunk
    * -1. fresh copies from the map before drawing.
    */
   private void markArea(int x, int y, int width, int height, boolean fresh) {
      final int firstColumn = x >> SLOT_SHIFT, lastRow = (y + height - 1) >> SLOT_SHIFT,
            lastColumn = (x + width - 1) >> SLOT_SHIFT;
      for(int row = y >> SLOT_SHIFT; row <= lastRow; row++) {
         for(int column = firstColumn; column <= lastColumn; column++) {
            int candidate = -1, oldest = Integer.MAX_VALUE, level = this.level, slot;
            // find the slot holding this chunk, else a free one or the least recently used one out of view
            for(slot = 0; slot < slotCount; slot++) {
               int state = getSlotState(slot);
               // A slot in any other state, QUEUED included, can match; only READY and MODIFIED
               // slots outside the view can be evicted, so a pending load's slot is never taken.
               if(state != FREE) {
                  if(getSlotX(slot) == column && getSlotY(slot) == row && getSlotLevel(slot) == level) {
                     break;
                  }
                  if(state == READY || state == MODIFIED) {
                     int slotX = getSlotX(slot);
                     int slotY = getSlotY(slot);
                     final boolean visible =
                        getSlotLevel(slot) == this.level && Canvas2.inRange(slotX, originX - (halfWidth) >> SLOT_SHIFT, originX - (halfWidth) + viewWidth - 1 >> SLOT_SHIFT)
                        && Canvas2.inRange(slotY,
                           (originY - (halfHeight) >> SLOT_SHIFT),
                           (originY - (halfHeight) + viewHeight - 1 >> SLOT_SHIFT));
                     if(!visible) {
                        int started = slots[(slot * SLOT_FIELDS) + STARTED];
                        if(started < oldest) {
                           candidate = slot;
                           oldest = started;
                        }
                     }
                  }
               }
               else {
                  // A free slot beats every used one, as no start time is below MIN_VALUE; with
                  // several free, the last wins.
                  candidate = slot;
                  oldest = Integer.MIN_VALUE;
               }
            }
            if(slot == slotCount) {
               if(candidate != -1) {
                  // Unsaved changes are queued for saving before the slot is rebound.
                  if(getSlotState(candidate) == MODIFIED) {
                     flushSlot(candidate);
                     setSlotState(candidate, READY);
                  }
                  slots[(candidate * SLOT_FIELDS) + X] = column;
                  slots[(candidate * SLOT_FIELDS) + Y] = row;
                  slots[(candidate * SLOT_FIELDS) + LEVEL] = level;
                  touchSlot(candidate);
                  while(!slotQueue.tryConsume(SLOT_MSG_LENGTH, 0));
                  // Field order matches what onPacket reads: slot, x, y, level.
                  slotQueue.writeByte((byte)candidate).writeShort((short)getSlotX(candidate)).writeShort((short)getSlotY(candidate)).writeByte((byte)getSlotLevel(candidate));
                  slotQueue.addReady(SLOT_MSG_LENGTH);
                  setSlotState(candidate, QUEUED);
                  // The old chunk's tiles are cleared so the slot holds nothing stale.
                  tileBuffer.setPosition(candidate << 7).setWritePos(candidate << 7).fill((byte)0, SLOT_DATA_LENGTH);
                  slot = candidate;
               }
               else {
                  // Every slot is queued or in view: this chunk gets no slot and its part of the
                  // bitmap is filled instead.
                  Canvas2.log((byte)2, 1380272967);
                  slot = -1;
               }
            }
            int left = Math.max(0, x - (column << SLOT_SHIFT));
            int top = Math.max(0, y - (row << SLOT_SHIFT));
            // Example: x 30, width 7 over chunk 1 (tiles 16 to 31): left 14, span 15 - 14 + 1 = 2;
            // over chunk 2: left 0, span min(15, 4) + 1 = 5.
            int spanWidth = Math.min(SLOT_CHUNK_SIZE - 1, x + width - 1 - (column << SLOT_SHIFT)) - left + 1;
            int spanHeight = Math.min(SLOT_CHUNK_SIZE - 1, y + height - 1 - (row << SLOT_SHIFT)) - top + 1;
            if(slot != -1) {
               if(fresh) {
                  drawSlot(slot, left, top, spanWidth, spanHeight, true);
               }
               drawSlot(slot, left, top, spanWidth, spanHeight, false);
            }
            else {
               // The chunk's tile position minus the view's top-left tile.
               int destX = (column << SLOT_SHIFT) + left - originX + halfWidth;
               int destY = (row << SLOT_SHIFT) + top - originY + halfHeight;
               Bitmap.fillRect(canvas, 0, destX, destY, spanWidth, spanHeight);
            }
         }
      }
   }
}
