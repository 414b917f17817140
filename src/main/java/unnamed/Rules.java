/*
 * Runs the client side of the game rules. It turns key presses, server messages and screen changes
 * into outgoing commands and local screen packets. The opcode of rootPacket names the screen on
 * show, from 4000 to 4016. The opcode of commandBuffer says which menu, picker or text input is
 * open, and 4100 means none is. Local packets come from obtainPacket, and onMessage passes each
 * one it receives to the registered handlers and returns pooled buffers; server messages enter
 * through handle. tick drives movement from the key bits that isDown and isUp set, counts down
 * delay and timeout, and finishes the reconnect that onPacket runs, with stateFlags carrying its
 * progress between the two.
 */
package unnamed;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Acts as sink, key filter, packet listener and message handler at once; the constructor registers
 * it with the host screen.
 */
public class Rules implements MessageSink, EventSink, KeyFilter, PacketListener, MessageHandler {
   // Bit flags shared by onPacket() and tick()
   private volatile byte stateFlags;
   // Slots searched when the first nine slots give no match
   private static final byte[] fallbackSlots = new byte[]{10, 11, 14, 13, 12, 15, 9};
   /**
    * Built with this as its owner. handle gives it every server message first, and screens 4013 to
    * 4015 and menus of kind 6 pass their choices to it.
    */
   private final MessageBuffer ownerPacket;
   /**
    * Opcode 4100 means nothing is open, 4101 a menu, 4102 a picker and 4103 a text input. Byte 0
    * holds the kind, which select and finishText read back once the user answers.
    */
   private final MessageBuffer commandBuffer;
   /**
    * Sixteen slot values: 0 to 8 form a 3 by 3 grid, and 9 and 10 to 15 are the others. A value of
    * 0 counts as empty in every search here.
    */
   private final short[] slotValues = new short[16];
   /**
    * One entry per key code, 18 in all. Bit 0 means held and bit 1 means a press not yet consumed.
    * isDown sets both bits, isUp clears them, and consumeFlag clears bit 1.
    */
   private final byte[] keyFlags;
   /**
    * Eight groups of menu entries. The first Widget argument is the action code, which
    * applyMenuItem reads back as leadingSpace. An entry whose action is -2 is treated by select as
    * cancel.
    */
   private final Widget[][] menuItems;
   /**
    * Widgets of the host tree that implement MessageHandler, gathered by registerTree; onMessage
    * calls each of them in that order.
    */
   private final Widget handlers = new Widget(16);
   /**
    * Pool of two reusable buffers, used for every opcode that obtainPacket does not route to
    * rootPacket or commandBuffer.
    */
   private final Widget bufferedPackets = new Widget(2);
   /**
    * Pooled buffers currently lent out. onMessage moves a buffer back to bufferedPackets when that
    * buffer arrives as a message, and while both are lent the next pooled obtainPacket throws.
    */
   private final Widget completedPackets;
   private final PlayerRecord gameState;
   private final Canvas2 context;
   private final ConnectionManager connection;
   private final SplitNode player;
   /**
    * Its payload holds the data of the screen on show, such as two bytes per slot on 4007, or the
    * kind byte and two option ints of a 4012 dialog.
    */
   private final MessageBuffer rootPacket;
   private final BaseScreen host;
   /**
    * Sender of the last private message (2029), offered as the starting text when screen 4002
    * opens its input.
    */
   private String lastSender;
   /**
    * Screen opcode replaced by the most recent screen change, sent out in 4016; it stays -1 until
    * the first change.
    */
   private short lastCode;
   /**
    * pendingFlag and busy form a two-step approach to a rank 1 unit. handleTile selects the unit
    * and sets busy, the next key release in isUp turns busy into pendingFlag, and the next step
    * toward the same unit then walks onto it.
    */
   private boolean pendingFlag;
   /**
    * Last value of setting 0; requestExit compares it with 5.
    */
   private int lastValue;
   /**
    * Last value of setting 2, compared with an entry's bottom before a 4006 or 4008 choice goes
    * through.
    */
   private int money;
   /**
    * Slot chosen in the first picker of a two-picker action, sent together with the second choice.
    */
   private int selectedIndex;
   /**
    * showToast pre-increments this, so the first toast id is 1.
    */
   private int lastToastId;
   /**
    * Variant of the rank 3 unit being talked to, or -1; stepping toward it again walks onto it.
    */
   private int talkTargetId;
   /**
    * Variant of the unit selected by the last step into it, or -1.
    */
   private int selectedUnitId;
   private MessageBuffer clientPacket;
   /**
    * Packet that onPacket sends first on the new connection, under its own opcode.
    */
   private MessageBuffer pendingOwner;
   private boolean busy;
   private String playerName;
   /**
    * Set when showStatus runs anywhere other than the idle main screen; the next 4000 message
    * shows the status.
    */
   private boolean needsRefresh;
   /**
    * Whether the last 4313 reported the player standing on the map edge.
    */
   private boolean overlayVisible;
   /**
    * Text shown as a dialog the next time screen 4000 appears, then cleared.
    */
   private String pendingText;
   /**
    * Holds 7 while the kind 3 picker opened by action 7 is open or answered; the next 2035 then
    * becomes a chat line. It is reset after any 2035 and when that picker is cancelled.
    */
   private byte messageType;
   /**
    * Set when a 4308 message passes; finishText then skips its follow-up menu once and clears it.
    */
   private boolean suppressed;
   /**
    * Kind byte of the 4012 dialog on show; set back to 0 when that dialog is left.
    */
   private byte dialogKind;
   private Endpoint endpoint;
   private PlayerRecord replay;
   /**
    * Counted down by tick's elapsed values from the 300000 set by resetTimeout; when it crosses
    * zero the game quits. While it is 0 the countdown is not running.
    */
   private int timeout;
   /**
    * Countdown set by 4001 (2000), 4011 and message 1 (4000), and the exit confirm (10000). What
    * tick does when it ends depends on the screen then on show.
    */
   private int delay;
   private Map map;
   /**
    * Set when a screen change arrives while the host is paused; tick replays rootPacket once the
    * pause is over.
    */
   private boolean deferred;
   /**
    * Text from the last finished input. It is null after a cancel and whenever a new input opens
    * (4103).
    */
   private String pendingMessage;

   /**
    * Wires the rules into the screen. The pooled buffers and the idle command are set up first and
    * the menu texts are resolved from texts. The host gets this object before ownerPacket and
    * gameState, which take this, are built. registerTree runs last and scans the host tree as it
    * stands now, so handlers added to the tree later are never called.
    */
   public Rules(MessageBuffer texts, ConnectionManager manager, BaseScreen screen) {
      this.bufferedPackets.addChild(new MessageBuffer(false, false, false, false));
      this.bufferedPackets.addChild(new MessageBuffer(false, false, false, false));
      this.completedPackets = new Widget(2);
      this.rootPacket = new MessageBuffer(false, false, false, false);
      this.rootPacket.ensureCapacity(0, 1, 32);
      this.commandBuffer = new MessageBuffer(false, false, false, false);
      this.commandBuffer.ensureCapacity(2, 1, 16);
      // Opcode 4100 marks no open menu, picker or input, and getActiveCommand returns null for it.
      this.commandBuffer.begin((short)4100, null);
      // -1 stands for none in lastCode and in both unit ids.
      this.lastCode = -1;
      this.selectedUnitId = -1;
      this.talkTargetId = -1;
      this.pendingFlag = false;
      this.busy = false;
      this.connection = manager;
      this.context = manager.getContext();
      this.map = screen.getMap();
      this.player = this.map.getPlayer();
      // cancelItem (action -2) ends groups 1, 2, 3 and 7, and backItem (also -2) ends groups 4, 5
      // and 6; each is one shared instance.
      Widget cancelItem = new Widget(-2, texts.resolveMessage((short)4168), -1);
      Widget backItem = new Widget(-2, texts.resolveMessage((short)62), 4);
      this.menuItems = new Widget[8][];
      this.menuItems[0] = new Widget[]{new Widget(-1, texts.resolveMessage((short)27), -1), new Widget(-2, texts.resolveMessage((short)28), 4)};
      // Main menu entries. isDown adds entries 0 to 6 only when their action can run and entries 8
      // to 13 always; entry 7 is never added there.
      this.menuItems[1] = new Widget[]{new Widget(0, texts.resolveMessage((short)36), 5), new Widget(1, texts.resolveMessage((short)37), 6), new Widget(2, texts.resolveMessage((short)38), 7), new Widget(3, texts.resolveMessage((short)40), 8), new Widget(4, texts.resolveMessage((short)39), 9), new Widget(5, texts.resolveMessage((short)41), 10), new Widget(6, texts.resolveMessage((short)42), 11), new Widget(7, texts.resolveMessage((short)43), -1), new Widget(8, texts.resolveMessage((short)44), 12), new Widget(9, texts.resolveMessage((short)45), 13), new Widget(11, texts.resolveMessage((short)47), 14), new Widget(10, texts.resolveMessage((short)46), 15), new Widget(12, texts.resolveMessage((short)4167), 4), cancelItem};
      // Groups 2 and 3 are the follow-up menus of screens 4003 and 4002. Their first entry is what
      // key 16 runs on those screens.
      this.menuItems[2] = new Widget[]{new Widget(91, texts.resolveMessage((short)55), 15), new Widget(93, texts.resolveMessage((short)56), 17), new Widget(92, texts.resolveMessage((short)57), 14), cancelItem};
      this.menuItems[3] = new Widget[]{new Widget(90, texts.resolveMessage((short)58), 15), new Widget(93, texts.resolveMessage((short)59), 17), cancelItem};
      // Groups 4, 5 and 6 are the placement menus of screens 4006, 4007 and 4008, built by
      // applyPlacement.
      this.menuItems[4] = new Widget[]{new Widget(50, texts.resolveMessage((short)60), 5), new Widget(51, texts.resolveMessage((short)61), 6), backItem};
      this.menuItems[5] = new Widget[]{new Widget(60, texts.resolveMessage((short)63), 5), new Widget(61, texts.resolveMessage((short)64), 6), backItem};
      this.menuItems[6] = new Widget[]{new Widget(70, texts.resolveMessage((short)65), 5), backItem};
      // Group 7 is the submenu of action 10; entries 4 and 5 appear only when gameState allows
      // them.
      this.menuItems[7] = new Widget[]{new Widget(30, texts.resolveMessage((short)48), 5), new Widget(35, texts.resolveMessage((short)49), 6), new Widget(31, texts.resolveMessage((short)50), 7), new Widget(33, texts.resolveMessage((short)52), 9), new Widget(34, texts.resolveMessage((short)53), 10), new Widget(94, texts.resolveMessage((short)54), 11), cancelItem};
      this.keyFlags = new byte[18];
      this.host = screen;
      // The host keeps a reference back to this object and receives it as a sink before the
      // objects that take this are created.
      screen.rules = this;
      screen.addSink(this);
      this.ownerPacket = new MessageBuffer(this);
      this.gameState = new PlayerRecord(this);
      this.registerTree(screen);
   }

   /**
    * Kind 1 dialog with first option 2 and no second option; confirming it returns to the main
    * screen.
    */
   private void showNotice(short textId) {
      this.showDialogIds((byte)1, (short)0, textId, 2, -1);
   }

   /**
    * Grid column of slots 0 to 8: slot 5 gives 5 % 3 = 2.
    */
   public static int column(int index) {
      return index % 3;
   }

   /**
    * Grid row: slot 5 gives 5 / 3 = 1.
    */
   public static int row(int index) {
      return index / 3;
   }

   public static boolean isGridSlot(int index) {
      return Canvas2.inRange(index, 0, 8);
   }

   /**
    * Kind 1 menu holding both group 0 entries, with start value 1. select ends the talk when a
    * kind 1 menu is cancelled.
    */
   protected final void showQuickMenu() {
      this.addMenuItems(this.openMenuId((short)7, (byte)1, 1), (byte)0, 0).send();
   }

   /**
    * Asks for the toast with toastId, as returned by showToast, to close.
    */
   protected final void closeToast(int toastId) {
      this.obtainPacket((short)4316).writeIntValue(toastId).send();
   }

   /**
    * The setters return this so that calls can be chained.
    */
   public final Rules setOwnerPacket(MessageBuffer packet) {
      this.pendingOwner = packet;
      return this;
   }

   public final Rules setPlayerName(String name) {
      this.playerName = name;
      return this;
   }

   public final Rules setPendingText(String text) {
      this.pendingText = text;
      return this;
   }

   /**
    * Action 2 on the host drops the connection; other items and actions are ignored.
    */
   public final void onWidgetEvent(Widget item, byte action) {
      if (action == 2 && item == this.host) {
         this.setClient(null);
      }

   }

   public final boolean isPendingCommand(short opcode) {
      return this.commandBuffer.opcode == opcode;
   }

   public final boolean isCurrentCommand(short opcode) {
      return this.rootPacket.opcode == opcode;
   }

   /**
    * Among the sixteen slots this holds only for 10 to 15, since the grid and slot 9 are excluded.
    */
   public static boolean isMovable(int index) {
      return !isGridSlot(index) && index != 9;
   }

   /**
    * Picker kinds 6 and 8 search the two-byte pairs of screen 4007 instead of slotValues.
    */
   public static boolean isSpecialType(byte kind) {
      return kind == 6 || kind == 8;
   }

   /**
    * Picker kinds for which openPicker searches slotValues to find the starting slot.
    */
   public static boolean isActionType(byte kind) {
      return kind == 1 || kind == 2 || kind == 5 || kind == 3 || kind == 0 || kind == 11 || kind == 7 || kind == 9;
   }

   /**
    * Gives the text id of the menu entry that opens picker kind. Kind 5 gives 42, the text of
    * action 6, which opens picker 5. Kinds 4 and 14 to 16 give -1.
    */
   public static short toTextId(byte kind) {
      return kind == 11 || kind == 10 ? (short)60 : (kind == 12 ? (short)61 : (kind == 6 || kind == 7 ? (short)63 : (kind == 8 || kind == 9 ? (short)64 : (kind == 13 ? (short)65 : (kind == 0 ? (short)36 : (kind == 2 ? (short)38 : (kind == 1 ? (short)37 : (kind == 5 ? (short)42 : (kind == 3 ? (short)43 : -1)))))))));
   }

   /**
    * The value encodeSlot takes as row for slots 10 to 15: 0 for 10 and 11, 1 for 13 and 14, and 2
    * for 12 and 15. Any other slot throws.
    */
   public static int toColumnGroup(int index) {
      if (index != 10 && index != 11) {
         if (index == 14 || index == 13) {
            return 1;
         } else {
            if (index != 12 && index != 15) {
               throw Canvas2.error(894910776);
            }

            return 2;
         }
      } else {
         return 0;
      }
   }

   /**
    * The value encodeSlot takes as column: 0 for 10, 14 and 12, and 1 for 11, 13 and 15. For slot
    * 13 both helpers give 1, and (1 << 1) + 1 = 3 maps back to 13.
    */
   public static int toRowGroup(int index) {
      if (index != 10 && index != 14 && index != 12) {
         if (index == 11 || index == 13 || index == 15) {
            return 1;
         }

         throw Canvas2.error(893668935);
      } else {
         return 0;
      }
   }

   /**
    * Grid slot is row * 3 + column, so column 2, row 1 gives 5. Otherwise (row << 1) + column,
    * with row 0 to 2 and column 0 or 1, maps to 10 to 15, and other pairs throw. For i in 10 to
    * 15, encodeSlot(false, toRowGroup(i), toColumnGroup(i)) returns i.
    */
   public static byte encodeSlot(boolean grid, int column, int row) {
      if (grid) {
         return (byte)(row * 3 + column);
      } else {
         switch((row << 1) + column) {
         case 0:
            return 10;
         case 1:
            return 11;
         case 2:
            return 14;
         case 3:
            return 13;
         case 4:
            return 12;
         case 5:
            return 15;
         default:
            throw Canvas2.error(910307928);
         }
      }
   }

   public final Rules setReplay(PlayerRecord record) {
      this.replay = record;
      return this;
   }

   public final Rules setEndpoint(Endpoint endpoint) {
      this.endpoint = endpoint;
      return this;
   }

   /**
    * tick counts this down by its elapsed values, and each user action starts it again from the
    * full value.
    */
   protected final void resetTimeout() {
      this.timeout = 300000;
   }

   /**
    * Returns a buffer begun with opcode and with this as listener. Screens 4000 to 4015, except
    * 4009 and 4010, reuse rootPacket, and 4101 to 4103 reuse commandBuffer, so starting one throws
    * away that buffer's previous contents. Any other opcode borrows one of the two pooled buffers.
    */
   public final MessageBuffer obtainPacket(short opcode) {
      MessageBuffer packet;
      switch(opcode) {
      case 4000:
      case 4001:
      case 4002:
      case 4003:
      case 4004:
      case 4005:
      case 4006:
      case 4007:
      case 4008:
      case 4011:
      case 4012:
      case 4013:
      case 4014:
      case 4015:
         // While a screen waits (deferred), lastCode keeps the screen the handlers last saw, so
         // the replay's 4016 names it (e.g. 4001, whose 4016 empties the curtain).
         if (!this.deferred) {
            this.lastCode = this.rootPacket.opcode;
         }
         packet = this.rootPacket;
         break;
      case 4101:
      case 4102:
      case 4103:
         packet = this.commandBuffer;
         break;
      default:
         try {
            // Borrowing fails when both pooled buffers are lent and onMessage has not yet returned
            // them.
            packet = (MessageBuffer)this.bufferedPackets.popChild();
         } catch (NoSuchElementException error) {
            throw Canvas2.wrap(1177826105, error);
         }

         // Recorded as lent, so that onMessage knows to put it back into the pool.
         this.completedPackets.addChild(packet);
      }

      return packet.begin(opcode, this);
   }

   public MessageBuffer getOwnerPacket() {
      return this.ownerPacket;
   }

   public final MessageBuffer getRootPacket() {
      return this.rootPacket;
   }

   public BaseScreen getHost() {
      return this.host;
   }

   public Canvas2 getContext() {
      return this.context;
   }

   public ConnectionManager getConnection() {
      return this.connection;
   }

   public String getPlayerName() {
      return this.playerName;
   }

   /**
    * Kind 20 dialog; its text is 21 on screen 4004 and 20 elsewhere. Confirming it on 4004 quits,
    * and anywhere else it moves to 4004 first.
    */
   protected final void showExitDialog() {
      this.showDialogIds((byte)20, (short)4104, (short)(this.isCurrentCommand((short)4004) ? 21 : 20), 0, 1);
   }

   /**
    * True while the key is held or a press has not been consumed; then clears the unconsumed bit.
    * Flags 3 give true and leave 1. Flags 2 give true and leave 0, so a press released before the
    * tick still steps once.
    */
   public final boolean consumeFlag(byte key) {
      boolean set = this.keyFlags[key] != 0;
      this.keyFlags[key] = (byte)(this.keyFlags[key] & -3);
      return set;
   }

   /**
    * Releasing a key after a unit was selected (busy) arms pendingFlag for the next step. Bit 1
    * survives only on the main screen with nothing open, so a quick tap there still moves; on
    * other screens the press is dropped. Always returns false.
    */
   public final boolean isUp(byte key) {
      if (this.busy) {
         this.pendingFlag = true;
         this.busy = false;
      }

      this.keyFlags[key] = (byte)(this.keyFlags[key] & -2);
      if (this.rootPacket.opcode != 4000 || this.commandBuffer.opcode != 4100) {
         this.keyFlags[key] = (byte)(this.keyFlags[key] & -3);
      }

      return false;
   }

   public final MessageBuffer getActiveCommand() {
      return this.commandBuffer.opcode == 4100 ? null : this.commandBuffer;
   }

   /**
    * Synchronized with setClient, so a reader never sees a swap half done.
    */
   public MessageBuffer getClient() {
      synchronized(this) {
         return this.clientPacket;
      }
   }

   /**
    * Swaps the connection: the old one loses this listener and is reset before the new one gets
    * the listener. Passing null only disconnects.
    */
   public Rules setClient(MessageBuffer client) {
      synchronized(this) {
         if (this.clientPacket != null) {
            this.clientPacket.removeListener(this);
            // The channel's own reset stops its pumps and closes the socket.
            this.clientPacket.resetChannel();
         }

         this.clientPacket = client;
         if (this.clientPacket != null) {
            this.clientPacket.addListener(this);
         }

         return this;
      }
   }

   /**
    * Depth-first, parent before children, so the order of the handlers follows the tree order.
    */
   private void registerTree(Widget node) {
      if (node instanceof MessageHandler) {
         this.handlers.addChild(node);
      }

      int count = node.getChildCount();

      for(int index = 0; index < count; ++index) {
         this.registerTree(node.getChildAt(index));
      }

   }

   /**
    * The title is resolved by id, and the text is used as given.
    */
   protected final void showDialogText(byte kind, short titleId, String text, int firstOption, int secondOption) {
      this.showDialog(kind, this.host.getBuffer().resolveMessage(titleId), text, firstOption, secondOption);
   }

   protected final void showDialogIds(byte kind, short titleId, short textId, int firstOption, int secondOption) {
      this.showDialogText(kind, titleId, this.host.getBuffer().resolveMessage(textId), firstOption, secondOption);
   }

   protected final int showToastId(short textId, boolean important, boolean persistent) {
      return this.showToast(this.host.getBuffer().resolveMessage(textId), important, persistent);
   }

   protected final MessageBuffer openMenuId(short titleId, byte kind, int start) {
      return this.openMenu(this.host.getBuffer().resolveMessage(titleId), kind, start);
   }

   /**
    * Writes kind, start and title; callers then append entries and send. The entries therefore sit
    * at constants 1 onward, which is why select reads getConstant(index + 1).
    */
   protected final MessageBuffer openMenu(String title, byte kind, int start) {
      return this.obtainPacket((short)4101).writeRaw(kind).writeIntValue(start).writeObject(title);
   }

   /**
    * The toast carries its id, so closeToast can refer to it later.
    */
   protected final int showToast(String text, boolean important, boolean persistent) {
      int id = ++this.lastToastId;
      this.obtainPacket((short)4304).writeBoolValue(important).writeBoolValue(persistent).writeIntValue(id).writeObject(text).send();
      return id;
   }

   /**
    * Input request 4103: kind, resolved title, then the starting text, which may be null.
    */
   private void openInput(short titleId, byte kind, String text) {
      this.obtainPacket((short)4103).writeRaw(kind).writeObject(this.host.getBuffer().resolveMessage(titleId)).writeObject(text).send();
   }

   /**
    * Dialog layout that isDown reads back: byte 0 is the kind, int 0 the first option and int 1
    * the second, with -1 marking an option as absent.
    */
   protected final void showDialog(byte kind, String title, String text, int firstOption, int secondOption) {
      this.obtainPacket((short)4012).writeRaw(kind).writeIntValue(firstOption).writeIntValue(secondOption).writeObject(title).writeObject(text).send();
   }

   /**
    * The main screen carries the map as its data.
    */
   protected final void showMain() {
      this.obtainPacket((short)4000).writeObject(this.map).send();
   }

   /**
    * Sends 3004 and puts the player back at map.start, start + 1 with stance 2; onMessage calls it
    * when a placement screen is left.
    */
   void resetPosition() {
      this.getClient().beginCommand((short)3004).send();
      this.player.placeAt(this.map.start, this.map.start + 1);
      this.player.setStance((byte)2, false);
   }

   /**
    * Marks gameState ready, sends 3029 with the connection's option, and returns to the main
    * screen. Dialogs 14 and 15 and action 31 lead here.
    */
   private void confirmStart() {
      this.gameState.ready = true;
      this.getClient().beginCommand((short)3029).writeBoolValue(this.connection.isOptionSet()).send();
      this.showMain();
   }

   /**
    * The connection is dropped before the host tree is torn down.
    */
   public void quit() {
      this.setClient(null);
      this.host.destroyRoot();
   }

   /**
    * Limit per input kind: 0 gives 40, 1 gives 10, and 3 and 4 give 100. Kind 2 takes int 1 of
    * screen 4014, and throws on any other screen, as unknown kinds do.
    */
   public int limitFor(byte kind) {
      switch(kind) {
      case 0:
         return 40;
      case 1:
         return 10;
      case 2:
         if (this.rootPacket.opcode == 4014) {
            return this.rootPacket.intAt(1);
         }

         throw Canvas2.error(910378058);
      case 3:
      case 4:
         return 100;
      default:
         throw Canvas2.error(910378058);
      }
   }

   /**
    * Kind 4 always qualifies. Kind 2 qualifies only on screen 4014 with bit 2 of its packet set,
    * and the next two methods test bits 0 and 1 in the same way.
    */
   public final boolean isFreeChoice(byte kind) {
      return kind == 4 || kind == 2 && this.isCurrentCommand((short)4014) && this.rootPacket.hasBit(2);
   }

   public final boolean isFirstOption(byte kind) {
      return kind == 2 && this.isCurrentCommand((short)4014) && this.rootPacket.hasBit(0);
   }

   public final boolean isSecondOption(byte kind) {
      return kind == 2 && this.isCurrentCommand((short)4014) && this.rootPacket.hasBit(1);
   }

   /**
    * Typing on the main screen opens screen 4003 with no recipient and forwards the character to
    * the host. Elsewhere it returns false, so the key is left to the caller.
    */
   public final boolean accepts(char character) {
      if (this.isCurrentCommand((short)4000)) {
         this.obtainPacket((short)4003).writeObject(null).send();
         this.host.accepts(character);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Slots out of range are ignored. A changed value sends 4301 with the value unsigned, so -1
    * goes out as 65535; an unchanged value sends nothing.
    */
   protected final void setSlotValue(byte slot, short value, boolean initial) {
      if (slot < 0 || slot >= this.slotValues.length) {
         return;
      }

      if (this.slotValues[slot] != value) {
         this.slotValues[slot] = value;
         this.obtainPacket((short)4301).writeRaw(slot).writeBoolValue(initial).writeIntValue(value & '\uffff').send();
      }

   }

   /**
    * Setting 2 is kept as money and setting 0 as lastValue. Setting 4 at or below zero clears 3
    * and 5 and shows 4001, then 4011; the delay set by 4011 ends in quit.
    */
   protected final void setSetting(int setting, int value, boolean initial) {
      if (setting == 2) {
         this.money = value;
      }

      if (setting == 0) {
         this.lastValue = value;
      }

      // 4300 is sent even when the value is unchanged, unlike slot values.
      this.obtainPacket((short)4300).writeRaw((byte)setting).writeBoolValue(initial).writeIntValue(value).send();
      if (setting == 4 && value <= 0) {
         this.setSetting(3, 0, true);
         this.setSetting(5, 0, false);
         this.obtainPacket((short)4001).send();
         this.obtainPacket((short)4011).send();
      }

   }

   /**
    * With a speaker, the text is overlaid on it as "name:" followed by the text on the next line,
    * in one of two colors picked by highlighted. 4305 is sent in either case.
    */
   protected void showMessage(Box speaker, boolean highlighted, String name, String text) {
      if (speaker != null) {
         String line = name + ":\n" + text;
         int color = !highlighted ? 16776960 : 16777215;
         speaker.setOverlay(line, color, (byte)2, 0);
      }

      this.obtainPacket((short)4305).writeObject(name).writeObject(text).send();
   }

   /**
    * Asks for a picker of kind together with a starting slot. Action kinds start at the first grid
    * slot whose emptiness matches, and kinds 6 and 8 at the first matching pair of screen 4007.
    * Kind 16 carries the request message and its count arguments instead. Nothing is sent when
    * isAvailable refuses the kind.
    */
   void openPicker(byte kind) {
      if (this.isAvailable(kind, true)) {
         int slot = 0;
         MessageBuffer request = this.obtainPacket((short)4102).writeRaw(kind);
         if (isActionType(kind)) {
            // Kinds 0, 11 and 7 look for an empty slot, and the rest for a filled one. With slots
            // 0 and 1 at 0 and slot 2 at 5, a search for a filled slot stops at 2.
            boolean wantEmpty = kind == 0 || kind == 11 || kind == 7;
            slot = 0;

            while(true) {
               if (slot > 8) {
                  slot = -1;
                  break;
               }

               if ((this.slotValues[slot] == 0) == wantEmpty) {
                  break;
               }

               slot = (byte)(slot + 1);
            }

            // fallbackSlots is searched when no grid slot matched, or when a filled slot is wanted but
            // the host lacks it. Only host slots count there, and the fallback is slot 0.
            if (slot == -1 || !this.host.isPortVisible((byte)slot) && !wantEmpty) {
               int count = fallbackSlots.length;
               int index = 0;

               while(true) {
                  if (index >= count) {
                     break;
                  }

                  boolean empty = this.slotValues[fallbackSlots[index]] == 0;
                  if (this.host.isPortVisible(fallbackSlots[index]) && empty == wantEmpty) {
                     slot = fallbackSlots[index];
                     break;
                  }

                  ++index;
               }
            }

            // With no match anywhere, the picker starts at slot 0.
            if (slot == -1) {
               slot = 0;
            }
         } else if (isSpecialType(kind)) {
            // Kind 8 looks for an empty pair and kind 6 for a filled one, and getReadPos bounds
            // the scan. Bytes 1 and 0 read as 256, which is filled. Without a match, slot stays 0.
            boolean wantEmpty = kind == 8;
            int size = this.rootPacket.getReadPos();
            int offset = 0;

            while(offset < size) {
               boolean empty = this.rootPacket.byteAt(offset) * 256 + this.rootPacket.byteAt(offset + 1) == 0;
               if (empty == wantEmpty) {
                  slot = offset / 2;
                  break;
               }

               offset += 2;
            }
         } else if (kind == 16) {
            request.writeObject(this.gameState.message);
            short count = this.gameState.count;

            for(int index = 0; index < count; ++index) {
               request.writeObject(this.gameState.args[index]);
            }
         }

         // The starting slot always comes last in a picker request.
         request.writeIntValue(slot).send();
      }
   }

   /**
    * Kind 0 asks the map, and only kind 0 reports a refusal, as a toast when report is set. Kinds
    * 1, 2, 3 and 5 need any filled slot among all sixteen. The placement kinds need their own
    * screen to be on show, and unlisted kinds are refused.
    */
   protected final boolean isAvailable(byte kind, boolean report) {
      if (kind == 0) {
         if (this.map.canPickUp()) {
            return true;
         }

         if (report) {
            this.showToastId((short)22, true, false);
         }

         return false;
      } else {
         switch(kind) {
         case 1:
         case 2:
         case 3:
         case 5:
            for(int slot = 0; slot < 16; ++slot) {
               if (this.slotValues[slot] != 0) {
                  return true;
               }
            }

            return false;
         case 6:
         case 7:
         case 8:
         case 9:
            return this.isCurrentCommand((short)4007);
         case 10:
         case 11:
         case 12:
            return this.isCurrentCommand((short)4006);
         case 13:
            return this.isCurrentCommand((short)4008);
         case 14:
            return this.isCurrentCommand((short)4015);
         case 16:
            // The choice of a request (2042) opens on any screen.
            return true;
         default:
            return false;
         }
      }
   }

   /**
    * The status goes out as 4311 only on the main screen with nothing open; otherwise needsRefresh
    * puts it off until the next 4000.
    */
   protected final void showStatus() {
      boolean idle = this.isCurrentCommand((short)4000) && this.isPendingCommand((short)4100);
      if (idle) {
         this.obtainPacket((short)4311).writeObject(this.host.getBuffer().resolveString((short)24, new Object[]{Canvas2.box(this.gameState.level), Canvas2.box(this.gameState.number)})).send();
      } else {
         this.needsRefresh = true;
      }

   }

   /**
    * Rebuilds the menu of the placement screen on show, so a finished or refused choice lands back
    * on it. On 4006 each entry appears only when int 1 or int 2 of the screen is positive. On
    * 4008, int 0 equal to 0 leaves out the offer entry, so only back remains. Screens 4013 to 4015
    * let ownerPacket build their list, and other screens get nothing.
    */
   private void applyPlacement(int start) {
      MessageBuffer menu;
      switch(this.rootPacket.opcode) {
      case 4006:
         menu = this.openMenuId((short)4, (byte)3, start);
         if (this.rootPacket.intAt(1) > 0) {
            menu.writeObject(this.menuItems[4][0]);
         }

         if (this.rootPacket.intAt(2) > 0) {
            menu.writeObject(this.menuItems[4][1]);
         }

         menu.writeObject(this.menuItems[4][2]).send();
         break;
      case 4007:
         this.addMenuItems(this.openMenuId((short)4, (byte)4, start), (byte)5, 0).send();
         break;
      case 4008:
         menu = this.openMenuId((short)4, (byte)5, start);
         this.addMenuItems(menu, (byte)6, this.rootPacket.intAt(0) == 0 ? 1 : 0).send();
         break;
      case 4013:
      case 4014:
      case 4015:
         this.ownerPacket.buildEntryList(start).send();
      }

   }

   /**
    * Cancels whatever is open, an input through finishText and anything else with a quiet
    * select(-1), then leaves the screen. Screens 4000 and 4006 to 4008 pass through 4001 before
    * 4000, so their own 4016 goes out, and the 4016 for 4001 then clears the delay that 4001 set.
    * Placement screens also reset the position that way. Screens 4001, 4004 and 4009 to 4012 stay
    * on show.
    */
   public final void closeDialogs() {
      this.resetTimeout();
      if (this.getActiveCommand() != null) {
         if (this.isPendingCommand((short)4103)) {
            this.finishText(null);
         } else {
            this.select(-1, true);
         }
      }

      switch(this.rootPacket.opcode) {
      case 4000:
      case 4006:
      case 4007:
      case 4008:
         this.obtainPacket((short)4001).send();
         this.showMain();
         break;
      case 4002:
      case 4003:
      case 4005:
      // The server dialog screens close too (cancel 3503, end 2505, 2506): nothing else leaves them.
      case 4013:
      case 4014:
      case 4015:
         this.showMain();
      }

   }

   /**
    * Appends entries from start to the end of group to menu and returns it unsent.
    */
   private MessageBuffer addMenuItems(MessageBuffer menu, byte group, int start) {
      int count = this.menuItems[group].length;

      for(int index = start; index < count; ++index) {
         menu.writeObject(this.menuItems[group][index]);
      }

      return menu;
   }

   /**
    * Shows dialog 14 when number is 0 with level 1 to 10, or when number is 1 with level at most
    * 10. Shows dialog 15 when number and level are both 0 and lastValue is at least 5, and the
    * exit dialog otherwise. Example: number 0, level 0 and lastValue 4 give the exit dialog.
    */
   private void requestExit() {
      if (this.gameState.number != 0 || this.gameState.level <= 0 || this.gameState.level > 10) {
         if (this.gameState.number != 1 || this.gameState.level > 10) {
            if (this.gameState.number == 0 && this.gameState.level == 0 && this.lastValue >= 5) {
               this.showDialogIds((byte)15, (short)8193, (short)8198, 5, 6);
            } else {
               this.showExitDialog();
            }

            return;
         }
      }

      this.showDialogIds((byte)14, (short)8194, (short)8199, 4, 6);
   }

   /**
    * Reconnects and verifies credentials, reporting only through stateFlags. Bit 1 is set at the
    * start and bit 4 on success, and bit 2 is set at the end on every path, including a rethrown
    * failure. A bit 8 seen at either check stops early. The old connection is sent 3000 and
    * dropped, and the call sleeps 500 before verifying strings 0 and 1 of credentials, so it
    * blocks its caller.
    */
   public final void onPacket(MessageBuffer credentials) {
      this.stateFlags = 1;

      try {
         this.getClient().beginCommand((short)3000).send();
         this.setClient(null);
         Canvas2.sleep(500);
         if ((this.stateFlags & 8) != 0) {
            this.stateFlags |= 2;
            return;
         }

         try {
            if (this.connection.verify(credentials.getString(0), credentials.getString(1))) {
               this.stateFlags |= 4;
            }
         } catch (Throwable failure) {
            Canvas2.log((byte)2, 1448365363, failure);
         }

         if ((this.stateFlags & 8) != 0) {
            this.stateFlags |= 2;
            return;
         }

         try {
            MessageBuffer client;
            // The new connection is installed before the checks, so it already has this as
            // listener.
            this.setClient(client = new MessageBuffer(this.connection.open(this.endpoint), this.connection.getContext()));
            if ((this.stateFlags & 8) == 0) {
               // The packet given to setOwnerPacket goes out first on the new connection, under
               // its own opcode.
               client.beginCommand(this.pendingOwner.opcode).copyFrom(this.pendingOwner).send();
               // The new client is kept only when it is still open and readPacket(1) is null;
               // otherwise it is dropped again.
               if (client.waitForData() && client.readPacket(1) == null) {
                  this.stateFlags |= 2;
                  return;
               }

               this.setClient(null);
            } else {
               this.setClient(null);
            }

            this.stateFlags |= 2;
         } catch (IOException ioError) {
            Canvas2.log((byte)2, 1465004619, ioError);
            this.stateFlags |= 2;
         }
      } catch (Throwable thrown) {
         this.stateFlags |= 2;
         throw thrown;
      }
   }

   /**
    * Handles every packet built here once it is received. A screen change is put off while the
    * host is paused. Otherwise any open command is cancelled quietly, and a 4016 naming the
    * previous screen is sent before the handlers see the new one. Then every handler gets the
    * message, opcode-specific work runs, and a pooled buffer goes back to the pool.
    */
   public final void onMessage(MessageBuffer message) {
      if (message == this.rootPacket) {
         if (this.host.isPaused()) {
            this.deferred = true;
            return;
         }

         if (this.getActiveCommand() != null) {
            this.select(-1, true);
         }

         this.obtainPacket((short)4016).writeIntValue(this.lastCode).send();
      }

      // 4308 suppresses the next follow-up menu of finishText, and opening an input (4103) forgets
      // the previous text.
      if (message.opcode != 4308) {
         if (message.opcode == 4103) {
            this.pendingMessage = null;
         }
      } else {
         this.suppressed = true;
      }

      int count = this.handlers.getRight();

      for(int index = 0; index < count; ++index) {
         ((MessageHandler)this.handlers.getChild(index)).handle(this, message);
      }

      switch(message.opcode) {
      // Back on the main screen, a status that was put off and a pending dialog text are shown.
      case 4000:
         if (this.needsRefresh) {
            this.needsRefresh = false;
            this.showStatus();
         }

         if (this.pendingText != null) {
            this.showDialogText((byte)1, (short)4100, this.pendingText, 2, -1);
            this.pendingText = null;
         }
         break;
      case 4001:
         // If 4001 is still on show when these 2000 run out, tick shows toast 4122.
         this.delay = 2000;
         break;
      case 4002:
         this.openInput((short)-1, (byte)1, this.lastSender);
         break;
      case 4003:
         this.openInput((short)-1, (byte)0, null);
         break;
      case 4011:
         this.showToastId((short)14, false, false);
         // tick quits when this delay of 4000 runs out on 4011.
         this.delay = 4000;
         break;
      case 4012:
         this.dialogKind = message.byteAt(0);
         break;
      // Leaving 4001 clears delay, leaving a placement screen resets the position, and leaving a
      // dialog clears dialogKind. Execution then falls into the default break.
      case 4016:
         switch(message.intAt(0)) {
         case 4001:
            this.delay = 0;
            break;
         case 4006:
         case 4007:
         case 4008:
            this.resetPosition();
         case 4009:
         case 4010:
         case 4011:
         default:
            break;
         case 4012:
            this.dialogKind = 0;
         }
      case 4004:
      case 4005:
      case 4009:
      case 4010:
      default:
         break;
      case 4006:
      case 4007:
      case 4008:
         this.applyPlacement(0);
      }

      // Only pooled buffers are ever in completedPackets; rootPacket and commandBuffer never are.
      if (this.completedPackets.contains(message)) {
         this.completedPackets.remove(message);
         this.bufferedPackets.addChild(message);
      }

   }

   /**
    * Entry point for messages from the connection. ownerPacket and gameState see each message
    * first. The switch then updates the map, units, slots or settings, relays the message to a
    * local packet, or switches screens by copying the payload into a screen packet.
    */
   public void handle(Object source, MessageBuffer message) {
      this.ownerPacket.handle(source, message);
      this.gameState.handle(source, message);
      switch(message.opcode) {
      case 1:
         // Message 1 quits at once on 4004 or under the exit dialog (4012 of kind 20). Otherwise,
         // unless 4011 is on show, it moves to 4004 and quits when the delay of 4000 runs out.
         if (this.isCurrentCommand((short)4004) || this.isCurrentCommand((short)4012) && this.rootPacket.byteAt(0) == 20) {
            this.quit();
         } else if (!this.isCurrentCommand((short)4011)) {
            this.obtainPacket((short)4004).send();
            this.showToastId((short)4136, false, false);
            this.delay = 4000;
         }

         return;
      case 2001:
         this.getClient().beginCommand((short)3001).send();
         break;
      case 2003:
         if (this.player.getRight() != null) {
            this.select(-1, true);
         }
         break;
      case 2004:
         if (this.player.isLocked()) {
            this.player.setLocked(false);
            this.player.setStance((byte)2, false);
            this.showMain();
            return;
         }
         break;
      case 2010:
         this.map.clear();
         this.player.setVisible(true);
         this.map.loadMap(message.getData());
         this.showMain();
         // Set directly rather than through begin, so an open command closes without any reply.
         this.commandBuffer.opcode = 4100;
         return;
      case 2011:
         this.map.loadLayer((byte)message.intAt(0), message.getData());
         return;
      case 2012:
         this.obtainPacket((short)4303).copyFrom(message).send();
         // 3002 acknowledges the relayed 2012.
         this.getClient().beginCommand((short)3002).send();
         return;
      case 2013:
         // 16-bit value from bytes 2 and 3, high byte first; the low byte is masked so that its
         // sign does not spread. Bytes 1 and -1 give 256 | 255 = 511.
         this.map.setTile(message.byteAt(0), message.byteAt(1), (short)(message.byteAt(2) << 8 | message.byteAt(3) & 255));
         this.obtainPacket((short)4315).send();
         return;
      case 2014:
         this.map.setTiles(message.byteAt(0), message.byteAt(1), message.getData(), 2);
         return;
      case 2015:
         Box moved = this.map.getUnit(message.byteAt(0));
         // The unit moves one tile in its direction and turns to face it, and the player is
         // refreshed as well.
         moved.shiftByDirection(message.byteAt(1));
         this.map.refresh(moved);
         moved.setStance(message.byteAt(1), false);
         this.map.refresh(this.player);
         this.obtainPacket((short)4314).send();
         return;
      case 2016:
         Box removed = this.map.getUnit(message.byteAt(0));
         this.map.removeUnit(removed.getVariant());
         // A removed unit cannot stay the player's left-hand target.
         if (this.player.getLeft() == removed) {
            this.player.setLeft(null);
         }

         this.obtainPacket((short)4314).send();
         return;
      case 2017:
         this.setSetting(message.byteAt(0), message.intAt(0), false);
         return;
      case 2018:
         Box dressed = this.map.getUnit(message.byteAt(0));
         dressed.placeAt(message.byteAt(1), message.byteAt(2));
         this.map.refresh(dressed);
         dressed.setStance(message.byteAt(3), false);
         dressed.configure(message.byteAt(4), message.getString(0), (short)message.intAt(0), message.byteAt(5));
         this.obtainPacket((short)4314).send();
         return;
      case 2019:
         Box placed = this.map.getUnit(message.byteAt(0));
         placed.placeAt(message.byteAt(1), message.byteAt(2));
         this.map.refresh(placed);
         placed.setStance(message.byteAt(3), false);
         this.obtainPacket((short)4314).send();
         return;
      case 2020:
         this.map.getUnit(message.byteAt(0)).setStance(message.byteAt(1), true);
         return;
      case 2021:
         // Byte 2 is decreased by one before use, so 3 gives 2.
         this.map.addEffect(new Countdown((byte)(message.byteAt(2) - 1), message.byteAt(0), message.byteAt(1)));
         return;
      case 2022:
         // x = column * tileSize + halfTileSize and y = row * tileSize. With tile 16 and offset 8,
         // column 3 and row 2 give (56, 32).
         this.map.addEffect(new MeterBar(message.getString(0), message.byteAt(2), message.byteAt(0) * Map.tileSize + Map.halfTileSize, message.byteAt(1) * Map.tileSize));
         return;
      case 2023:
         byte slot = 0;
         int offset = 0;

         // Thirty-two bytes fill slots 0 to 15, two bytes each with the high byte first, all
         // marked initial.
         while(offset < 32) {
            this.setSlotValue(slot, (short)(message.byteAt(offset) << 8 | message.byteAt(offset + 1) & 255), true);
            offset += 2;
            ++slot;
         }

         return;
      case 2024:
         this.setSlotValue(message.byteAt(0), (short)(message.byteAt(1) << 8 | message.byteAt(2) & 255), false);
         return;
      case 2025:
         // Settings are applied in the order 4, 5, 1 and 0, marked initial, then 2, not marked.
         // Setting 4 at or below zero starts the end sequence of setSetting before the other
         // settings are applied.
         this.setSetting(4, message.intAt(0), true);
         this.setSetting(5, message.intAt(1), true);
         this.setSetting(1, message.intAt(2), true);
         this.setSetting(0, message.intAt(3), true);
         this.setSetting(2, message.intAt(4), false);
         return;
      case 2026:
         this.resetTimeout();
         // The player takes the replay's username. The message is not a screen packet or a pooled
         // buffer and has no case in onMessage's switch, so only the handlers act on it there.
         this.player.configure((byte)1, this.replay.username, (short)message.intAt(0), (byte)0);
         this.onMessage(message);
         return;
      case 2027:
         Box speaker = this.map.getUnit(message.byteAt(0));
         this.showMessage(speaker, false, speaker.getName(), message.getString(0));
         // Hearing the unit it is talking to refreshes the player's overlay too.
         if (this.player.getRight() == speaker) {
            this.player.refreshOverlay();
         }

         return;
      case 2028:
         // Reply menu: line index becomes action 40 + index, which applyMenuItem says and sends,
         // and group 0's cancel entry ends the list.
         MessageBuffer menu = this.openMenuId((short)7, (byte)1, 0);

         for(int index = 0; index < message.getLength(); ++index) {
            menu.writeObject(new Widget(40 + index, message.getString(index), 5 + index));
         }

         menu.writeObject(this.menuItems[0][1]).send();
         return;
      case 2029:
         this.lastSender = message.getString(0);
         // Private messages are shown highlighted over the player, and their sender is kept for
         // the reply input.
         this.showMessage(this.player, true, this.lastSender, message.getString(1));
         return;
      case 2030:
         // 2030, 2031 and 2038 open screens 4006, 4007 and 4008 with the message payload as their
         // data; onMessage then builds each screen's menu.
         this.obtainPacket((short)4006).copyFrom(message).send();
         return;
      case 2031:
         this.obtainPacket((short)4007).copyFrom(message).send();
         return;
      case 2032:
         // Keeps screen 4007's copy of the slot in step: the pair sits at index * 2, high byte
         // first. Index 3 with value 258 writes 1 at byte 6 and 2 at byte 7.
         byte index = message.byteAt(0);
         short value = (short)(message.byteAt(1) << 8 | message.byteAt(2) & 255);
         if (this.isCurrentCommand((short)4007)) {
            this.rootPacket.setDataAt(index * 2, (byte)(value >> 8));
            this.rootPacket.setDataAt(index * 2 + 1, (byte)value);
         }

         this.obtainPacket((short)4302).writeRaw(index).writeRaw((byte)(value >> 8)).writeRaw((byte)value).writeBoolValue(false).send();
         return;
      case 2033:
         this.showToast(message.getString(0), true, false);
         return;
      case 2034:
         this.showToast(message.getString(0), true, false);
         return;
      case 2035:
         // After action 7 the text is joined into one chat line: strings 0 and 1, then ", " and
         // string 2 with its line breaks turned into spaces, when that string is not empty. The
         // line is shown over the player and sent as 3026 to no recipient.
         if (this.messageType == 7) {
            StringBuffer buffer = new StringBuffer(12);
            buffer.append(message.getString(0));
            buffer.append(message.getString(1));
            String detail = message.getString(2);
            if (Canvas2.length(detail) > 0) {
               buffer.append(", ");
               buffer.append(detail.replace('\n', ' '));
            }

            String line = buffer.toString();
            this.showMessage(this.player, false, this.player.getName(), line);
            this.getClient().beginCommand((short)3026).writeObject(null).writeObject(line).send();
         } else {
            this.obtainPacket((short)4306).copyFrom(message).send();
         }

         // messageType applies to one 2035 only.
         this.messageType = 0;
         return;
      case 2038:
         this.obtainPacket((short)4008).copyFrom(message).send();
         this.player.placeAt(this.player.getTileX(), this.player.getTileY());
         return;
      }

   }

   /**
    * Steps or interacts in one direction. Nothing happens off the map or when the player cannot
    * move. Turning away ends attack mode.
    */
   private void handleTile(byte direction) {
      if (this.player.isFree()) {
         this.resetTimeout();
         int dx = Map.dx(direction);
         int dy = Map.dy(direction);
         int x = this.player.getTileX() + dx;
         int y = this.player.getTileY() + dy;
         // Targets outside minCoord to maxCoord on either axis are ignored, and the stance is left
         // unchanged too.
         if (x >= this.map.minCoord && y >= this.map.minCoord && x <= this.map.maxCoord && y <= this.map.maxCoord) {
            if (this.player.isAttacking() && this.player.getSpriteIndex() != direction) {
               this.player.setAttacking(false);
            }

            this.player.setStance(direction, false);
            switch(this.map.cellAt(x, y)) {
            case 1:
               // Stepping at a cell of type 1 attacks once; while attacking, further steps there
               // do nothing until attack mode is cleared.
               if (!this.player.isAttacking()) {
                  // The target is given relative to the view: half of viewSize plus the step, so
                  // viewSize 9 with dx 1 gives 4 + 1 = 5.
                  byte viewX = (byte)((this.map.viewSize >> 1) + dx);
                  byte viewY = (byte)((this.map.viewSize >> 1) + dy);
                  this.getClient().beginCommand((short)3017).writeRaw(viewX).writeRaw(viewY).send();
                  this.player.setAttacking(true);
                  this.showToastId((short)27, true, false);
               }

               return;
            case 2:
               this.getClient().beginCommand((short)3018).writeRaw((byte)x).writeRaw((byte)y).send();
               // The player stays locked until message 2004 unlocks it.
               this.player.setLocked(true);
               this.obtainPacket((short)4001).send();
               this.player.shiftByDirection(direction);
               this.map.refresh(this.player);
               return;
            case 3:
               // A cell of type 3 leaves the screen and closes any command without a reply, then
               // falls through to the ordinary handling of units.
               this.obtainPacket((short)4001).send();
               this.commandBuffer.begin((short)4100, null);
            default:
               Box unit = this.map.objectAt(x, y);
               if (unit != null && unit.isVisible()) {
                  // Stepping toward the unit already being talked to walks onto it and ends the
                  // talk.
                  if (this.talkTargetId == unit.getVariant()) {
                     this.player.shiftByDirection(direction);
                     this.map.refresh(this.player);
                     this.getClient().beginCommand((short)3027).writeRaw(direction).send();
                     this.obtainPacket((short)4309).writeRaw(direction).send();
                     this.talkTargetId = -1;
                     return;
                  }

                  // A rank 3 unit starts a talk only on the main screen and only when it is not
                  // already the right-hand target; otherwise the step does nothing.
                  if (unit.getRank() == 3) {
                     if (this.player.getRight() != unit && this.isCurrentCommand((short)4000)) {
                        this.player.setRight(unit);
                        this.showMessage(this.player, false, this.player.getName(), this.host.getBuffer().resolveMessage((short)30));
                        this.getClient().beginCommand((short)3014).writeRaw(unit.getVariant()).send();
                        this.talkTargetId = unit.getVariant();
                        this.showQuickMenu();
                        return;
                     }

                     return;
                  }

                  // The second step toward a selected rank 1 unit, once a key release has armed
                  // pendingFlag, walks onto it.
                  if (unit.getRank() == 1 && this.pendingFlag && this.selectedUnitId == unit.getVariant()) {
                     this.player.shiftByDirection(direction);
                     this.map.refresh(this.player);
                     this.getClient().beginCommand((short)3027).writeRaw(direction).send();
                     this.obtainPacket((short)4309).writeRaw(direction).send();
                     this.selectedUnitId = -1;
                     this.pendingFlag = false;
                     this.busy = false;
                     return;
                  }

                  // Any other unit becomes the left-hand target with 3013 on first contact, and a
                  // repeated contact does nothing.
                  if (this.player.getLeft() != unit) {
                     this.player.setLeft(unit);
                     this.getClient().beginCommand((short)3013).writeRaw(unit.getVariant()).send();
                     this.selectedUnitId = unit.getVariant();
                     this.busy = true;
                  }
                  return;
               } else {
                  // A free cell clears every selection and talk state and steps, sending the move
                  // to the connection (3027) and locally (4309).
                  if (this.player.isAttacking()) {
                     this.player.setAttacking(false);
                  }

                  this.player.setLeft(null);
                  this.player.shiftByDirection(direction);
                  this.map.refresh(this.player);
                  this.selectedUnitId = -1;
                  this.talkTargetId = -1;
                  this.pendingFlag = false;
                  this.busy = false;
                  this.getClient().beginCommand((short)3027).writeRaw(direction).send();
                  this.obtainPacket((short)4309).writeRaw(direction).send();
                  return;
               }
            }
         }
      }

   }

   /**
    * Called with the time passed since the last call. While a reconnect is in progress it only
    * waits for it to end. Otherwise it reads the movement keys, replays a deferred screen, lets
    * the connection process responses, and runs delay, timeout and the edge overlay.
    */
   public void tick(int elapsed) {
      // The result goes out only after bit 2 is set: 3034 with 1 after a verified run, 0
      // otherwise, unless the reconnect ended without a client. Then all flags are cleared.
      if (this.stateFlags != 0) {
         if ((this.stateFlags & 2) != 0) {
            MessageBuffer client = this.getClient();
            if ((this.stateFlags & 4) != 0) {
               // A verified run stamps the replay with the current time and saves it; a failed
               // save is only logged.
               this.replay.setSerial(System.currentTimeMillis());

               try {
                  this.context.saveReplay(this.replay);
               } catch (IOException error) {
                  Canvas2.log((byte)1, 1127625045, error);
               }

               if (client != null) {
                  client.beginCommand((short)3034).writeObject(this.gameState.ownerId).writeRaw((byte)1).send();
               }
               this.gameState.refresh();
            } else {
               if (client != null) {
                  client.beginCommand((short)3034).writeObject(this.gameState.ownerId).writeRaw((byte)0).send();
               }
               // Unpaid ends the request as declining it does (dialog 19 back), else it stays
               // pending and every later request is refused (3040).
               this.gameState.abort();
            }

            this.stateFlags = 0;
            if (client == null) {
               // No connection is left: the game ends as when the server closes it (message 1).
               this.obtainPacket((short)4004).send();
               this.showToastId((short)4136, false, false);
               this.delay = 4000;
            }
         }

         // Any nonzero state skips input, timers and network work for this tick, including while
         // onPacket is still running.
         return;
      }

      boolean canWalk;
      // Walking needs the main screen with nothing open, or screens 4002 and 4003 with at most
      // their text input open.
      if (this.rootPacket.opcode != 4000) {
         canWalk = (this.rootPacket.opcode == 4003 || this.rootPacket.opcode == 4002) && (this.getActiveCommand() == null || this.isPendingCommand((short)4103));
      } else {
         canWalk = this.getActiveCommand() == null;
      }

      if (canWalk) {
         // All four directions are read before any step, so one tick may step several times, in
         // the order left, right, up, down.
         boolean left = this.consumeFlag((byte)3);
         boolean right = this.consumeFlag((byte)1);
         boolean up = this.consumeFlag((byte)0);
         boolean down = this.consumeFlag((byte)2);
         if (left) {
            this.handleTile((byte)3);
         }

         if (right) {
            this.handleTile((byte)1);
         }

         if (up) {
            this.handleTile((byte)0);
         }

         if (down) {
            this.handleTile((byte)2);
         }
      }

      if (!this.host.isPaused()) {
         if (this.deferred) {
            this.deferred = false;
            // Replays the screen change that onMessage put off while the host was paused.
            this.onMessage(this.rootPacket);
         }

         MessageBuffer client = this.getClient();
         if (client != null) {
            // The connection gets to process its responses only while the host is not paused.
            client.processResponse((byte)1);
         }
      }

      if (this.delay > 0 && (this.delay -= elapsed) <= 0) {
         this.delay = 0;
         // When the delay ends, 4001 shows a toast, 4004 and 4011 quit, and other screens do
         // nothing.
         if (this.rootPacket.opcode != 4001) {
            if (this.rootPacket.opcode == 4004 || this.rootPacket.opcode == 4011) {
               this.quit();
            }
         } else {
            this.showToastId((short)4122, false, false);
         }
      }

      // A timeout of 0 is not running. Crossing zero quits and skips the edge check for that tick.
      if (this.timeout > 0 && (this.timeout -= elapsed) <= 0) {
         this.quit();
      } else {
         // The overlay packet goes out only when the edge state flips, and not while the player is
         // hidden.
         boolean atEdge = this.player.getTileX() == this.map.minCoord || this.player.getTileY() == this.map.minCoord || this.player.getTileX() == this.map.maxCoord || this.player.getTileY() == this.map.maxCoord;
         if (atEdge != this.overlayVisible && !this.player.isHidden()) {
            this.overlayVisible = atEdge;
            this.obtainPacket((short)4313).writeBoolValue(this.overlayVisible).send();
         }

      }
   }

   /**
    * Sets the held and pressed bits on walkable screens, then handles the key for the screen on
    * show. Key 16 confirms or opens the main menu, keys 4 and 17 go back, and other keys are
    * matched against menu entries. Returning true means the key was used.
    */
   public boolean isDown(byte key) {
      short opcode = this.rootPacket.opcode;
      if (opcode == 4000 || opcode == 4003 || opcode == 4002) {
         // Sets bits 0 and 1: held, and a press not yet consumed.
         this.keyFlags[key] = (byte)(this.keyFlags[key] | 3);
      }

      switch(opcode) {
      case 4000:
         if (key == 16) {
            if (this.getActiveCommand() == null) {
               // Main menu of kind 0: entries 0 to 6 only when their action can run now, then
               // entries 8 to 13.
               MessageBuffer menu = this.openMenuId((short)4, (byte)0, 0);
               if (this.isAvailable((byte)0, false)) {
                  menu.writeObject(this.menuItems[1][0]);
               }

               if (this.isAvailable((byte)1, false)) {
                  menu.writeObject(this.menuItems[1][1]);
               }

               if (this.isAvailable((byte)2, false)) {
                  menu.writeObject(this.menuItems[1][2]);
               }

               if (this.host.canOpenPanel((byte)0)) {
                  menu.writeObject(this.menuItems[1][3]);
               }

               if (this.host.canOpenPanel((byte)1)) {
                  menu.writeObject(this.menuItems[1][4]);
               }

               if (this.host.canOpenPanel((byte)2)) {
                  menu.writeObject(this.menuItems[1][5]);
               }

               if (this.isAvailable((byte)5, false)) {
                  menu.writeObject(this.menuItems[1][6]);
               }

               for(int index = 8; index <= 13; ++index) {
                  menu.writeObject(this.menuItems[1][index]);
               }

               menu.send();
               return true;
            }
         } else {
            if (key == 4 || key == 17) {
               // Back first cancels ownerPacket's pending position; only when there is none does
               // it ask to leave.
               if (this.ownerPacket.hasPosition()) {
                  this.ownerPacket.cancel();
                  return true;
               }

               this.requestExit();
               return true;
            }

            // Hotkeys search the main menu and then group 7, and only while nothing is open.
            if (this.getActiveCommand() == null) {
               Widget item = Widget.findByTrailingSpace(this.menuItems[1], key);
               if (item != null) {
                  this.applyMenuItem(item, (byte)0);
                  return true;
               }

               item = Widget.findByTrailingSpace(this.menuItems[7], key);
               if (item != null) {
                  this.applyMenuItem(item, (byte)0);
                  return true;
               }
            }
            break;
         }
      // Also reached from 4000 when key 16 arrives with a command open; since it is neither 4 nor
      // 17 it ends unused.
      case 4001:
         if (key == 4 || key == 17) {
            this.requestExit();
            return true;
         }
         break;
      case 4002:
      case 4003:
         // 4003 uses group 2 and 4002 uses group 3. Key 16 runs the group's first entry, other
         // keys are matched against the group, and the source is 2.
         byte group = opcode == 4003 ? (byte)2 : 3;
         if (key != 16) {
            Widget item = Widget.findByTrailingSpace(this.menuItems[group], key);
            if (item != null) {
               this.applyMenuItem(item, (byte)2);
               return true;
            }
            break;
         }

         this.applyMenuItem(this.menuItems[group][0], (byte)2);
         return true;
      case 4004:
         if (key == 4 || key == 17) {
            this.showExitDialog();
            return true;
         }
         break;
      case 4012:
         boolean pressedBack = key == 17;
         // int 0 and int 1 of the dialog are its options, and -1 marks one as absent.
         boolean hasSecondButton = this.rootPacket.intAt(1) != -1;
         if ((key == 16 || pressedBack && !hasSecondButton) && this.rootPacket.intAt(0) != -1) {
            // dialogKind holds the kind byte of the dialog on screen, copied from 4012 in
            // onMessage. Confirm, or back when there is no second option, runs the positive
            // action, but only if the dialog has a first option.
            switch(this.dialogKind) {
            case 1:
               this.showMain();
               return true;
            case 11:
               this.showDialogText((byte)12, (short)8195, this.gameState.username, 0, 1);
               return true;
            case 12:
            case 13:
               // Kind 12 accepts and kind 13 declines; both names are cleared once 3030 has gone
               // out.
               boolean accepted = this.dialogKind == 12;
               this.getClient().beginCommand((short)3030).writeBoolValue(accepted).writeObject(this.gameState.sourceName).send();
               this.gameState.sourceName = null;
               this.gameState.username = null;
               this.showDialogIds((byte)1, (short)0, (short)(!accepted ? 8207 : 8205), 2, -1);
               return true;
            case 14:
            case 15:
               this.confirmStart();
               return true;
            case 17:
               this.getClient().beginCommand((short)3035).writeObject(this.gameState.ownerId).writeRaw((byte)1).send();
               this.gameState.refresh();
               return true;
            case 18:
               this.getClient().beginCommand((short)3038).writeObject(this.gameState.ownerId).send();
               this.gameState.refresh();
               return true;
            case 19:
               // A Worker started with this object gets reason and extra written into its config.
               Worker request = new Worker(this, true);
               request.getConfig().writeObject(this.gameState.reason).writeObject(this.gameState.extra);
               request.start();
               return true;
            case 20:
               // The first confirm moves to 4004, sends 3000 and quits when the delay of 10000
               // ends; confirming again on 4004 quits at once.
               if (!this.isCurrentCommand((short)4004)) {
                  this.obtainPacket((short)4004).send();
                  this.showToastId((short)4122, false, false);
                  this.delay = 10000;
                  this.getClient().beginCommand((short)3000).send();
                  return true;
               }

               this.quit();
               return true;
            default:
               return true;
            }
         } else if (pressedBack && hasSecondButton) {
            switch(this.dialogKind) {
            case 6:
               // Bit 8 makes onPacket stop at its next check, and the connection is dropped at
               // once.
               this.stateFlags |= 8;
               this.setClient(null);
               this.showDialogIds((byte)6, (short)50, (short)4122, -1, -1);
               return true;
            case 12:
               // Declining a kind 12 dialog asks again as kind 13, whose confirm sends the
               // refusal.
               this.showDialogIds((byte)13, (short)1, (short)8206, 0, 1);
               return true;
            case 14:
            case 15:
               this.showMain();
               this.showExitDialog();
               return true;
            case 16:
               this.showMain();
               this.gameState.ready = false;
               return true;
            case 17:
               this.getClient().beginCommand((short)3035).writeObject(this.gameState.ownerId).writeRaw((byte)0).send();
               this.gameState.abort();
               this.showMain();
               return true;
            case 19:
               // Falls into case 20 to return to the main screen.
               this.getClient().beginCommand((short)3034).writeObject(this.gameState.ownerId).writeRaw((byte)0).send();
               this.gameState.abort();
            case 20:
               this.showMain();
               return true;
            default:
               return true;
            }
         } else {
            // Any other key is swallowed while a dialog is on show.
            return true;
         }
      case 4005:
      case 4006:
      case 4007:
      case 4008:
      case 4009:
      case 4010:
      default:
         break;
      case 4013:
      case 4014:
      case 4015:
         // Back with nothing open cancels ownerPacket's step, though the key still counts as
         // unused.
         if (key == 17 && this.commandBuffer.opcode == 4100) {
            this.ownerPacket.cancel();
         }
      }

      return false;
   }

   /**
    * Runs a menu entry's action. Entries from a kind 6 menu go to ownerPacket.select. Every other
    * source switches on the action code, which opens pickers, panels, screens, submenus or
    * dialogs, or sends commands. Unknown codes, -1 among them, do nothing.
    */
   protected final void applyMenuItem(Widget item, byte source) {
      if (source == 6) {
         this.ownerPacket.select(item.leadingSpace, false);
      } else {
         byte action = item.leadingSpace;
         int allowed;
         if (action == 0) {
            this.openPicker((byte)0);
         } else if (action == 1) {
            this.openPicker((byte)1);
         } else if (action == 2) {
            this.openPicker((byte)2);
         } else if (action == 3) {
            this.host.openPanel(0);
         } else if (action == 4) {
            this.host.openPanel(1);
         } else if (action == 5) {
            // Panel 2 needs support 2 from the context; without it the player gets toast 19.
            if (!this.context.isSupported((byte)2)) {
               this.showToastId((short)19, true, false);
               allowed = 0;
            } else {
               allowed = 1;
            }

            if (allowed != 0) {
               this.host.openPanel(2);
            }
         } else if (action == 6) {
            this.openPicker((byte)5);
         } else if (action == 8) {
            // Screen 4003 keeps its recipient as string 0, and null means a line to no one.
            this.obtainPacket((short)4003).writeObject(null).send();
         } else if (action == 9) {
            this.obtainPacket((short)4002).send();
         } else {
            MessageBuffer menu;
            if (action == 11) {
               this.ownerPacket.startScan();
            } else if (action == 10) {
               // Entries 0 to 3 and cancel always appear; entry 4 needs a sourceName and entry 5
               // an enabled request.
               menu = this.openMenuId((short)46, (byte)0, 0);
               menu.writeObject(this.menuItems[7][0]).writeObject(this.menuItems[7][1]);
               menu.writeObject(this.menuItems[7][2]);
               menu.writeObject(this.menuItems[7][3]);
               if (this.gameState.sourceName != null) {
                  menu.writeObject(this.menuItems[7][4]);
               }

               if (this.gameState.enabled) {
                  menu.writeObject(this.menuItems[7][5]);
               }

               menu.writeObject(this.menuItems[7][6]);
               menu.send();
            } else if (action == 12) {
               this.requestExit();
            } else if (action == 35) {
               this.showStatus();
            } else if (action == 94) {
               // Reopens the pending request according to the message that brought it. 2042 opens
               // a picker of choices, and 2040, 2043 and 2039 open dialogs 17, 18 and 19. 2041
               // opens a text input whose kind follows flags: 1 or 2 give 3, and 3 gives 4.
               this.gameState.enabled = false;
               if (this.gameState.lastOpcode == 2042) {
                  this.openPicker((byte)16);
               } else if (this.gameState.lastOpcode == 2040) {
                  this.showDialog((byte)17, this.gameState.message, this.gameState.extra, 2, 3);
               } else if (this.gameState.lastOpcode == 2041) {
                  this.showMain();
                  if (this.gameState.flags == 1) {
                     this.obtainPacket((short)4103).writeRaw((byte)3).writeObject(this.gameState.message).writeObject(null).send();
                  } else if (this.gameState.flags == 2) {
                     this.obtainPacket((short)4103).writeRaw((byte)3).writeObject(this.gameState.message).writeObject(null).send();
                  } else if (this.gameState.flags == 3) {
                     this.obtainPacket((short)4103).writeRaw((byte)4).writeObject(this.gameState.message).writeObject(null).send();
                  }
               } else if (this.gameState.lastOpcode == 2043) {
                  this.showDialog((byte)18, this.gameState.message, this.gameState.extra, 2, -1);
               } else if (this.gameState.lastOpcode == 2039) {
                  this.showDialog((byte)19, this.gameState.message, this.gameState.tag, 2, 3);
               }
            } else if (action == 91) {
               if (this.pendingMessage == null) {
                  this.obtainPacket((short)4308).writeRaw((byte)0).send();
               }

               String text = this.pendingMessage.trim();
               if (text.length() > 0) {
                  // String 0 of screen 4003 is the recipient, and a line to no one is also shown
                  // over the player. The input then reopens empty.
                  String recipient = this.rootPacket.getString(0);
                  this.showMessage(recipient == null ? this.player : null, false, this.player.getName(), text);
                  this.getClient().beginCommand((short)3026).writeObject(recipient).writeObject(text).send();
               }

               this.openInput((short)-1, (byte)0, null);
            } else if (action == 90) {
               if (this.pendingMessage == null) {
                  this.obtainPacket((short)4308).writeRaw((byte)1).send();
               }

               String text = this.pendingMessage.trim();
               // Non-blank text on 4002 moves to screen 4003 with that text as string 0, so it
               // becomes the recipient; blank text reopens the 4002 input.
               if (text.length() > 0) {
                  this.obtainPacket((short)4003).writeObject(text).send();
               } else {
                  this.openInput((short)-1, (byte)1, text);
               }
            } else if (action == 92) {
               if (this.pendingMessage == null) {
                  this.obtainPacket((short)4308).writeRaw((byte)0).send();
               }

               // 4307 goes out before the input reopens with the current text.
               this.obtainPacket((short)4307).send();
               this.openInput((short)-1, (byte)0, this.pendingMessage);
            } else if (action == 93) {
               this.closeDialogs();
            } else if (action == 50) {
               // Placement needs an empty grid slot; with none, the menu is rebuilt and toast 25
               // shown.
               allowed = 0;

               int slot;
               for(slot = 0; slot <= 8; ++slot) {
                  if (this.slotValues[slot] == 0) {
                     allowed = 1;
                     break;
                  }
               }

               if (allowed == 0) {
                  this.applyPlacement(0);
                  this.showToastId((short)25, true, false);
               } else {
                  this.openPicker((byte)10);
               }
            } else if (action == 51) {
               this.openPicker((byte)12);
            } else if (action == 60) {
               this.openPicker((byte)6);
            } else if (action == 61) {
               this.openPicker((byte)9);
            } else if (action == 70) {
               this.openPicker((byte)13);
            } else if (action == 7) {
               // messageType 7 turns the next 2035 into a chat line.
               this.messageType = 7;
               this.openPicker((byte)3);
            } else if (action == 30) {
               this.gameState.ready = true;
               this.getClient().beginCommand((short)3033).send();
            } else if (action == 31) {
               this.confirmStart();
            } else if (action == 33) {
               this.gameState.ready = true;
               this.getClient().beginCommand((short)3007).send();
            } else if (action == 34) {
               this.showDialogIds((byte)11, (short)8197, (short)8204, 2, -1);
            } else if (Canvas2.inRange(action, 40, 48)) {
               if (this.player.getRight() != null) {
                  this.player.getRight().refreshOverlay();
               }

               this.showMessage(this.player, false, this.player.getName(), item.text);
               this.getClient().beginCommand((short)3026).writeObject(null).writeObject(item.text).send();
               this.showQuickMenu();
            }
         }
      }

   }

   /**
    * Answers the open menu (4101) or picker (4102) with choice index, where -1 means cancel. The
    * reply, 4104 or 4105, carries the screen opcode, a copy of the command, the screen packet and
    * whether it was cancelled. commandBuffer is reset before any follow-up, so follow-ups such as
    * closeDialogs find nothing open and do not loop back here.
    */
   public final void select(int index, boolean quiet) {
      this.resetTimeout();
      if (this.isPendingCommand((short)4102) || this.isPendingCommand((short)4101)) {
         int replyCode;
         if (this.isPendingCommand((short)4102)) {
            replyCode = 4105;
         } else {
            replyCode = 4104;
         }

         MessageBuffer reply = this.obtainPacket((short)replyCode);
         reply.writeIntValue(this.rootPacket.opcode).writeObject((new MessageBuffer(this.commandBuffer.opcode)).copyFrom(this.commandBuffer)).writeObject(this.rootPacket);
         // For a menu, index counts entries from 0 after the title at constant 0, and an entry
         // with action -2 counts as cancel.
         Widget chosen = this.commandBuffer.opcode == 4101 && index != -1 ? (Widget)this.commandBuffer.getConstant(index + 1) : null;
         byte kind = this.commandBuffer.byteAt(0);
         if (index != -1 && (chosen == null || chosen.leadingSpace != -2)) {
            if (chosen != null) {
               this.commandBuffer.begin((short)4100, null);
               reply.writeBoolValue(false);
               reply.send();
               // The menu's kind byte is passed as source, so menus of kind 6 go to
               // ownerPacket.select.
               this.applyMenuItem(chosen, kind);
               return;
            }

            kind = this.commandBuffer.byteAt(0);
            this.commandBuffer.begin((short)4100, null);
            reply.writeBoolValue(false);
            reply.send();
            if (kind == 16) {
               // A picked row that exists among the count choices finishes the request with its
               // 1-based number; anything else aborts it with a notice.
               if (this.gameState.count >= (short)(index + 1)) {
                  this.getClient().beginCommand((short)3037).writeObject(this.gameState.ownerId).writeRaw((byte)1).writeIntValue(index + 1).send();
                  this.gameState.refresh();
                  return;
               }

               this.showNotice((short)8202);
               this.getClient().beginCommand((short)3037).writeObject(this.gameState.ownerId).writeRaw((byte)0).writeIntValue(0).send();
               this.gameState.abort();
               return;
            }

            // On the main screen, picker kinds 0, 1 and 2 send 3009, 3011 and 3010, and kinds 5
            // and 3 send 3012, each with the slot; other kinds do nothing.
            if (this.rootPacket.opcode == 4000) {
               short messageId;
               if (kind == 0) {
                  messageId = 3009;
               } else if (kind == 1) {
                  messageId = 3011;
               } else if (kind == 2) {
                  messageId = 3010;
               } else {
                  if (kind != 5 && kind != 3) {
                     return;
                  }

                  messageId = 3012;
               }

               // Only kind 0 may pick an empty slot: kind 1 on an empty slot 4 gives toast 16 and
               // sends nothing.
               if (kind != 0 && this.slotValues[index] == 0) {
                  this.showToastId((short)16, true, false);
                  return;
               }

               this.getClient().beginCommand(messageId).writeRaw((byte)index).send();
            } else if (this.rootPacket.opcode == 4012) {
               this.getClient().beginCommand((short)3029).writeBoolValue(this.connection.isOptionSet()).send();
               this.showMain();
            } else if (this.rootPacket.opcode == 4006) {
               // First step of a placement: the slot is kept in selectedIndex. The kind 11 picker
               // opens only if money reaches the bottom of the first entry whose left matches
               // the chosen one.
               if (kind == 10) {
                  this.selectedIndex = index;
                  int money = this.money;
                  short group = ((Widget)this.rootPacket.getConstant(index + 1)).left;
                  int entry = 1;

                  int count;
                  // Entries start at constant 1. With money 50 and the first matching entry's
                  // bottom at 60, the menu is rebuilt with toast 17. When no entry matches at all,
                  // the method throws.
                  for(count = this.rootPacket.getLength(); entry < count; ++entry) {
                     Widget candidate = (Widget)this.rootPacket.getConstant(entry);
                     if (candidate.left == group) {
                        if (money >= candidate.bottom) {
                           this.openPicker((byte)11);
                        } else {
                           this.applyPlacement(0);
                           this.showToastId((short)17, true, false);
                        }

                        return;
                     }
                  }

                  throw Canvas2.error(877090126);
               }

               if (kind == 11) {
                  // Second step: 3020 with the first slot and this one, then back to the menu with
                  // toast 29.
                  this.getClient().beginCommand((short)3020).writeRaw((byte)this.selectedIndex).writeRaw((byte)index).send();
                  this.applyPlacement(0);
                  this.showToastId((short)29, true, false);
               } else if (kind == 12) {
                  this.getClient().beginCommand((short)3015).writeRaw((byte)index).send();
                  this.applyPlacement(0);
               }
            } else if (this.rootPacket.opcode == 4007) {
               // Pairs on 4007: kind 6 followed by kind 7 sends 3021, and kind 9 (a filled slot
               // only) followed by kind 8 sends 3022.
               if (kind == 6) {
                  this.selectedIndex = index;
                  this.openPicker((byte)7);
               } else if (kind == 7) {
                  this.getClient().beginCommand((short)3021).writeRaw((byte)this.selectedIndex).writeRaw((byte)index).send();
                  this.applyPlacement(0);
               } else if (kind == 9) {
                  if (this.slotValues[index] == 0) {
                     this.applyPlacement(0);
                     this.showToastId((short)16, true, false);
                  } else {
                     this.selectedIndex = index;
                     this.openPicker((byte)8);
                  }
               } else if (kind == 8) {
                  this.getClient().beginCommand((short)3022).writeRaw((byte)this.selectedIndex).writeRaw((byte)index).send();
                  this.applyPlacement(0);
               }
            } else if (this.rootPacket.opcode == 4008) {
               if (kind == 13) {
                  // The offer's bottom is compared with money, and its right goes out with 3016.
                  Widget offer = (Widget)this.rootPacket.getConstant(index + 1);
                  if (this.money >= offer.bottom) {
                     this.getClient().beginCommand((short)3016).writeRaw((byte)offer.right).send();
                     this.closeDialogs();
                  } else {
                     this.applyPlacement(0);
                     this.showToastId((short)17, true, false);
                  }
               }
            } else if (this.rootPacket.opcode == 4015 && kind == 14) {
               this.ownerPacket.selectEntry(index);
            }
         } else {
            this.commandBuffer.begin((short)4100, null);
            reply.writeBoolValue(true);
            reply.send();
            // Cancelled pickers: kind 3 forgets messageType, placement kinds rebuild their menu,
            // kind 16 aborts the request, and kind 14 tells ownerPacket.
            if (replyCode != 4104) {
               if (kind == 3) {
                  this.messageType = 0;
               } else if (kind != 11 && kind != 10 && kind != 12 && kind != 6 && kind != 7 && kind != 8 && kind != 9 && kind != 13) {
                  if (kind == 16) {
                     this.showNotice((short)8202);
                     this.getClient().beginCommand((short)3037).writeObject(this.gameState.ownerId).writeRaw((byte)0).writeIntValue(0).send();
                     this.gameState.abort();
                  } else if (kind == 14) {
                     this.ownerPacket.selectEntry(-1);
                  }
               } else {
                  this.applyPlacement(0);
               }

            } else {
               // Cancelled menus: kind 1 ends the talk, saying the cancel text unless quiet. Kinds
               // 3 to 5 close the placement screen, kind 2 reopens the input it came from with the
               // last text, and kind 6 tells ownerPacket.
               if (kind == 1) {
                  if (!quiet) {
                     this.showMessage(this.player, false, this.player.getName(), this.menuItems[0][1].text);
                  }

                  this.player.setRight(null);
                  this.getClient().beginCommand((short)3003).send();
               } else if (kind != 3 && kind != 4 && kind != 5) {
                  if (kind == 2) {
                     int inputKind;
                     if (this.isCurrentCommand((short)4003)) {
                        inputKind = 0;
                     } else {
                        inputKind = 1;
                     }

                     this.openInput((short)-1, (byte)inputKind, this.pendingMessage);
                  } else if (kind == 6) {
                     this.ownerPacket.select(-1, quiet);
                  }
               } else {
                  this.closeDialogs();
               }

            }
         }
      }
   }

   /**
    * Answers the open text input with text, or with null for cancel. It replies 4106 with the
    * cancelled flag, the screen, a copy of the command and the screen packet. Kinds 0 and 1 are
    * the inputs of screens 4003 and 4002, kind 2 belongs to ownerPacket, and kinds 3 and 4 answer
    * a request with 3036. Any other kind throws when text is given.
    */
   public final void finishText(String text) {
      this.resetTimeout();
      if (this.isPendingCommand((short)4103)) {
         // Kept before the reply, so that the follow-up menu and any reopened input can reuse it.
         this.pendingMessage = text;
         byte kind = this.commandBuffer.byteAt(0);
         MessageBuffer reply = this.obtainPacket((short)4106);
         reply.writeBoolValue(text == null).writeIntValue(this.rootPacket.opcode).writeObject((new MessageBuffer(this.commandBuffer.opcode)).copyFrom(this.commandBuffer)).writeObject(this.rootPacket);
         this.commandBuffer.begin((short)4100, null);
         reply.send();
         if (text != null) {
            int group;
            MessageBuffer menu;
            if (kind != 0 && kind != 1) {
               if (kind == 2) {
                  this.ownerPacket.submitText(text);
               } else {
                  if (kind != 3 && kind != 4) {
                     throw Canvas2.error(1179858261, String.valueOf(kind));
                  }

                  this.closeDialogs();
                  this.getClient().beginCommand((short)3036).writeObject(this.gameState.ownerId).writeRaw((byte)1).writeObject(text).send();
                  this.gameState.refresh();
               }
            } else if (!this.suppressed) {
               menu = this.openMenuId((short)-1, (byte)2, 0);
               group = kind == 0 ? 2 : 3;
               // Blank text starts the menu at entry 1, leaving out the group's first entry, 91 or
               // 90.
               this.addMenuItems(menu, (byte)group, text.trim().length() <= 0 ? 1 : 0).send();
            }
         } else if (kind != 0 && kind != 1) {
            if (kind == 3 || kind == 4) {
               this.closeDialogs();
               // A cancelled request input sends 3036 with flag 0 and aborts the request.
               this.getClient().beginCommand((short)3036).writeObject(this.gameState.ownerId).writeRaw((byte)0).writeObject("").send();
               this.gameState.abort();
            } else if (kind == 2) {
               this.ownerPacket.submitText(null);
            }
         } else {
            // Cancelling an input of kind 0 or 1 leaves the screen through closeDialogs.
            this.closeDialogs();
         }

         // suppressed covers only the one input that followed it.
         this.suppressed = false;
      }

   }
}
