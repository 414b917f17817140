/*
 * Serves three roles. As plain data it holds a username, number, password, tag, packed flags and
 * timing values, with chainable setters, copy, matches and two validators that return 0 or a
 * negative code. Built with a Rules connection, it handles requests 2039 to 2043. A request is
 * accepted only when none is pending and it comes from the current owner or there is none; it then
 * opens its screen at once when ready, or shows a toast. A refused request is answered with
 * command 3040. ENABLED and DISABLED serve only as widget comparators.
 */
package unnamed;

public final class PlayerRecord implements MessageHandler, Comparer {

    /**
     * Comparators only; enabled picks which getBoundary key compare reads.
     */
    public static final Comparer ENABLED = new PlayerRecord(true);
    public static final Comparer DISABLED = new PlayerRecord(false);

    /**
     * Set only by the Rules constructor; handle and refresh call through it.
     */
    private Rules connection;
    /**
     * Set by applyRequest. While it is true, every further request opcode is refused with 3040
     * until refresh, abort or resetAll clears it.
     */
    private boolean requestPending;
    private boolean selected;

    public long serial;
    public long duration;
    public String password;
    public boolean enabled;
    /**
     * The high byte is a kind; kind 10 keeps the primary bit at bit 0 and the secondary bit at bit
     * 1. Request 2041 stores its sub-kind here and resetFields stores -1, and neither of these has
     * kind 10.
     */
    public short flags;
    public String username;
    public int number;
    public String tag;
    boolean ready;
    String[] args;
    short count;
    /**
     * Empty means there is no current owner; otherwise only requests from this sender can be
     * accepted.
     */
    String ownerId;
    String sourceName;
    int level;
    String extra;
    String message;
    String reason;
    short lastOpcode;

    /**
     * Example: setAttributes(1, 1) makes flags 2563, whose bit 1 gives 1. Any kind other than 10
     * throws the Canvas2 error, with the flags as text.
     */
    public byte getSecondaryFlag() {
        switch (flags >> 8) {
            case 10:
                return (byte) (flags >> 1 & 0x1);
            default:
                throw Canvas2.error(944985650, String.valueOf(flags));
        }
    }

    public byte getPrimaryFlag() {
        switch (flags >> 8) {
            case 10:
                return (byte) (flags & 0x1);
            default:
                throw Canvas2.error(944985650, String.valueOf(flags));
        }
    }

    /**
     * Capitalises the first character and lowercases the rest, so "hERO" becomes "Hero". A string
     * whose Canvas2.length is below 1 sets the name to null.
     */
    public PlayerRecord setUsername(String s) {
        if (Canvas2.length(s) >= 1) {
            username = new StringBuffer().append(Character.toUpperCase(s.charAt(0))).append(s.substring(1).toLowerCase()).toString();
            return this;
        }
        username = null;
        return this;
    }

    /**
     * Clears only the request payload; owner, pending and ready state are left to the callers.
     */
    void resetFields() {
        count = 0;
        message = "";
        args = null;
        extra = "";
        flags = -1;
        tag = "";
        reason = "";
    }

    /**
     * Starts with kind 10 and both attribute bits 0, so flags is 2560.
     */
    public PlayerRecord() {
        setAttributes((byte) 0, (byte) 0);
    }

    void resetAll() {
        ownerId = "";
        requestPending = false;
        ready = false;
        resetFields();
    }

    /**
     * Clears requestPending, so the next request opcode can be accepted. An unselected request
     * also drops ready and the owner, while a selected one keeps ready true.
     */
    void refresh() {
        resetFields();
        requestPending = false;
        if (!selected) {
            ready = false;
            ownerId = "";
            connection.showDialogIds((byte) 0, (short) 0, (short) 4165, -1, -1);
            connection.showMain();
            return;
        }
        ready = true;
        connection.showDialogIds((byte) 16, (short) 0, (short) 4122, -1, 3);
    }

    /**
     * Ends a refused or cancelled request like refresh, but shows nothing: the caller puts up its
     * own notice or screen.
     */
    void abort() {
        resetFields();
        requestPending = false;
        if (!selected) {
            ready = false;
            ownerId = "";
        }
    }

    /**
     * Opcodes not listed are ignored. Each request case reads its whole payload before deciding,
     * so a refused request still consumes it.
     */
    public void handle(Object object, MessageBuffer messageBuffer) {
        switch (messageBuffer.opcode) {
            default:
                return;
            case 2006: {
                boolean flag = messageBuffer.hasBit(1);
                // A value of 65535 is replaced with 1. The toast shows only when bit 1 is set and
                // the number is positive.
                number = messageBuffer.intAt(0);
                if (number == 65535) {
                    number = 1;
                }
                level = messageBuffer.byteAt(0);
                connection.showStatus();
                if (flag && number > 0) {
                    connection.showToastId((short) 8203, true, false);
                }
                return;
            }
            case 2009: {
                // Stored as received, so setUsername's capitalisation is not applied here.
                sourceName = messageBuffer.getString(0);
                username = messageBuffer.getString(1);
                connection.showToastId((short) 8208, true, false);
                return;
            }
            case 2039: {
                String requester = messageBuffer.getString(0);
                byte bits = messageBuffer.byteAt(0);
                int selectFlag = Canvas2.bit(bits, 0);
                int readyFlag = Canvas2.bit(bits, 1);
                String messageText = messageBuffer.getString(1);
                String tagText = messageBuffer.getString(2);
                String reasonText = messageBuffer.getString(3);
                String extraText = messageBuffer.getString(4);
                // Accepted only when no request is pending and the sender is the owner or there is
                // none; the same test guards 2040 to 2043.
                if (!requestPending && (ownerId.length() == 0 || ownerId.equals(requester)) && !false) {
                    applyRequest(requester, selectFlag, readyFlag);
                    message = messageText;
                    extra = extraText;
                    tag = tagText;
                    reason = reasonText;
                    lastOpcode = 2039;
                    // ready may come from this request's bit or from an earlier one. It picks
                    // between opening the dialog now and showing a toast that leaves enabled true.
                    if (ready) {
                        enabled = false;
                        connection.showDialog((byte) 19, message, tag, 2, 3);
                        return;
                    }
                    enabled = true;
                    connection.showToastId((short) 8200, true, false);
                } else {
                    // The refusal names the current owner, not the sender that was refused.
                    connection.getClient().beginCommand((short) 3040).writeObject(ownerId).send();
                }
                return;
            }
            case 2040: {
                String requester = messageBuffer.getString(0);
                byte bits = messageBuffer.byteAt(0);
                int selectFlag = Canvas2.bit(bits, 0);
                int readyFlag = Canvas2.bit(bits, 1);
                String messageText = messageBuffer.getString(1);
                String extraText = messageBuffer.getString(2);
                if (!requestPending && (ownerId.length() == 0 || ownerId.equals(requester)) && !false) {
                    applyRequest(requester, selectFlag, readyFlag);
                    message = messageText;
                    extra = extraText;
                    lastOpcode = 2040;
                    if (ready) {
                        enabled = false;
                        connection.showDialog((byte) 17, message, extra, 2, 3);
                        return;
                    }
                    enabled = true;
                    connection.showToastId((short) 8200, true, false);
                } else {
                    connection.getClient().beginCommand((short) 3040).writeObject(ownerId).send();
                }
                return;
            }
            case 2041: {
                String requester = messageBuffer.getString(0);
                byte bits = messageBuffer.byteAt(0);
                int selectFlag = Canvas2.bit(bits, 0);
                int readyFlag = Canvas2.bit(bits, 1);
                String messageText = messageBuffer.getString(1);
                // This small value replaces the kind-packed flags, so getPrimaryFlag and
                // getSecondaryFlag throw until setAttributes or setStatus runs again.
                short requestFlags = messageBuffer.byteAt(1);
                if (!requestPending && (ownerId.length() == 0 || ownerId.equals(requester)) && !false) {
                    applyRequest(requester, selectFlag, readyFlag);
                    message = messageText;
                    flags = requestFlags;
                    lastOpcode = 2041;
                    if (ready) {
                        enabled = false;
                        connection.showMain();
                        // Sub-kinds 1 and 2 send raw byte 3 in packet 4103 and sub-kind 3 sends 4;
                        // any other value sends nothing after the main screen is shown.
                        switch (flags) {
                            case 1:
                                connection.obtainPacket((short) 4103).writeRaw((byte) 3).writeObject(message).writeObject(null).send();
                                break;

                            case 2:
                                connection.obtainPacket((short) 4103).writeRaw((byte) 3).writeObject(message).writeObject(null).send();
                                break;

                            case 3:
                                connection.obtainPacket((short) 4103).writeRaw((byte) 4).writeObject(message).writeObject(null).send();
                                break;
                        }
                        return;
                    }
                    enabled = true;
                    connection.showToastId((short) 8200, true, false);
                } else {
                    connection.getClient().beginCommand((short) 3040).writeObject(ownerId).send();
                }
                return;
            }
            case 2042: {
                String requester = messageBuffer.getString(0);
                byte bits = messageBuffer.byteAt(0);
                int selectFlag = Canvas2.bit(bits, 0);
                int readyFlag = Canvas2.bit(bits, 1);
                String messageText = messageBuffer.getString(1);
                // A negative count drops the message with no reply and no state change. Argument
                // strings start at index 2, after the requester and the message, so a count of 3
                // reads strings 2, 3 and 4.
                short argCount = (short) messageBuffer.intAt(0);
                if (argCount < 0) {
                    return;
                }
                String argValues[] = new String[argCount];
                for (int index = 0; index < argCount; index++) {
                    argValues[index] = messageBuffer.getString(index + 2);
                }

                if (!requestPending && (ownerId.length() == 0 || ownerId.equals(requester)) && !false) {
                    applyRequest(requester, selectFlag, readyFlag);
                    message = messageText;
                    count = argCount;
                    args = argValues;
                    lastOpcode = 2042;
                    if (ready) {
                        enabled = false;
                        connection.openPicker((byte) 16);
                        return;
                    }
                    enabled = true;
                    connection.showToastId((short) 8200, true, false);
                } else {
                    connection.getClient().beginCommand((short) 3040).writeObject(ownerId).send();
                }
                return;
            }
            case 2043: {
                String requester = messageBuffer.getString(0);
                byte bits = messageBuffer.byteAt(0);
                int selectFlag = Canvas2.bit(bits, 0);
                int readyFlag = Canvas2.bit(bits, 1);
                String messageText = messageBuffer.getString(1);
                String extraText = messageBuffer.getString(2);
                if (!requestPending && (ownerId.length() == 0 || ownerId.equals(requester)) && !false) {
                    applyRequest(requester, selectFlag, readyFlag);
                    message = messageText;
                    extra = extraText;
                    lastOpcode = 2043;
                    if (ready) {
                        enabled = false;
                        connection.showDialog((byte) 18, message, extra, 2, -1);
                        return;
                    }
                    enabled = true;
                    connection.showToastId((short) 8200, true, false);
                } else {
                    connection.getClient().beginCommand((short) 3040).writeObject(ownerId).send();
                }
                return;
            }
            case 2044: {
                String requester = messageBuffer.getString(0);
                // Answers with command 3039, carrying the sender and context settings 11 and 12,
                // without touching the request state.
                connection.getClient().beginCommand((short) 3039).writeObject(requester).writeIntValue(connection.getContext().getSetting((byte) 11)).writeIntValue(connection.getContext().getSetting((byte) 12)).send();
                return;
            }
            case 2045:
                resetAll();
                ready = false;
                // A request still waiting in the community menu (entry 94) is dropped with the rest.
                enabled = false;
                connection.showMain();
                return;
        }
    }

    private PlayerRecord(boolean flag) {
        enabled = flag;
    }

    public PlayerRecord(String s, int i) {
        username = s;
        number = i;
    }

    /**
     * Packs primary into bit 0 and secondary into bit 1 under kind 10; primary 1 and secondary 0
     * give 2561.
     */
    public PlayerRecord setAttributes(byte primary, byte secondary) {
        setStatus((byte) 10, (byte) ((secondary << 1) + primary));
        return this;
    }

    /**
     * Puts high in the upper byte and low in the lower byte; setStatus(10, 3) gives 2563.
     */
    public PlayerRecord setStatus(byte high, byte low) {
        flags = (short) (high << 8 | low);
        return this;
    }

    public PlayerRecord setSerial(long l) {
        serial = l;
        return this;
    }

    public PlayerRecord setDuration(long l) {
        duration = l;
        return this;
    }

    public PlayerRecord setTag(String s) {
        tag = s;
        return this;
    }

    public PlayerRecord setPassword(String s) {
        password = s;
        return this;
    }

    public PlayerRecord setEnabled(boolean flag) {
        enabled = flag;
        return this;
    }

    public PlayerRecord setFlags(short flags) {
        this.flags = flags;
        return this;
    }

    public PlayerRecord setNumber(int i) {
        number = i;
        return this;
    }

    PlayerRecord(Rules connection) {
        this.connection = connection;
        ownerId = "";
    }

    public PlayerRecord(String s, int i, short flagValue, String s1) {
        username = s;
        number = i;
        flags = flagValue;
        password = s1;
    }

    /**
     * Carries the account fields plus tag, enabled, duration and serial, but none of the request
     * state and no connection.
     */
    public PlayerRecord copy() {
        return new PlayerRecord(username, number, flags, password).setTag(tag).setEnabled(enabled).setDuration(duration).setSerial(serial);
    }

    /**
     * Equal when username and number match; password, tag and flags are ignored.
     */
    public boolean matches(PlayerRecord record) {
        if (record.username.equals(username) && record.number == number) {
            return true;
        }
        return false;
    }

    /**
     * Ascending by buy price (bottom) when enabled, else by sell price (right); both arguments
     * must be Widgets.
     */
    public int compare(Object a, Object b) {
        Widget first = (Widget) a;
        Widget second = (Widget) b;
        short firstKey = first.getBoundary(enabled);
        short secondKey = second.getBoundary(enabled);
        if (firstKey <= secondKey) {
            if (firstKey < secondKey) {
                return -1;
            }
            return 0;
        }
        return 1;
    }

    /**
     * Marks a request pending and makes the sender the owner. selected follows this request's bit.
     * ready is sticky: once true, a later request with its bit clear leaves it true until resetAll
     * clears it, or refresh or abort does so on an unselected request.
     */
    private void applyRequest(String requester, int selectFlag, int readyFlag) {
        requestPending = true;
        ownerId = requester;
        boolean flag = false;
        if (selectFlag == 1) {
            flag = true;
        }
        selected = flag;
        boolean flag1 = false;
        if (readyFlag == 1 || ready) {
            flag1 = true;
        }
        ready = flag1;
    }

    /**
     * Checks run in order and the first failure wins. The codes are: -1 empty name; -2 a single
     * character; -3 a first letter not A to Z or a later character that is not a letter; -4 empty
     * password; -5 a password under six characters; -6 a number outside 0 to 999 when enabled, or
     * outside 1 to 999 otherwise. Example: "Ab", "secret" and number 0 with enabled false return
     * -6.
     */
    public byte validateCredentials() {
        if (Canvas2.length(username) == 0) {
            return -1;
        }
        if (Canvas2.length(username) < 2) {
            return -2;
        }
        if (!Canvas2.inRange(username.charAt(0), 65, 90)) {
            return -3;
        }
        int length = username.length();
        for (int index = 1; index < length; index++) {
            char c = username.charAt(index);
            if (!Canvas2.inRange(c, 97, 122) && !Canvas2.inRange(c, 65, 90)) {
                return -3;
            }
        }

        if (Canvas2.length(password) == 0) {
            return -4;
        }
        if (Canvas2.length(password) < 6) {
            return -5;
        }
        if (!Canvas2.inRange(number, enabled ? 0 : 1, 999)) {
            return -6;
        } else {
            return 0;
        }
    }

    /**
     * Uses the same order as validateCredentials with one added check. Any password character that
     * is not a digit or ASCII letter gives -7, and this is tested before the length, so "ab!"
     * returns -7, not -5.
     */
    public byte validateCredentialsStrict() {
        if (Canvas2.length(username) == 0) {
            return -1;
        }
        if (Canvas2.length(username) < 2) {
            return -2;
        }
        if (!Canvas2.inRange(username.charAt(0), 65, 90)) {
            return -3;
        }
        int length = username.length();
        for (int index = 1; index < length; index++) {
            char c = username.charAt(index);
            if (!Canvas2.inRange(c, 97, 122) && !Canvas2.inRange(c, 65, 90)) {
                return -3;
            }
        }

        if (Canvas2.length(password) == 0) {
            return -4;
        }
        int passwordLength = password.length();
        for (int index = 0; index < passwordLength; index++) {
            char c = password.charAt(index);
            if (!Canvas2.inRange(c, 48, 57) && !Canvas2.inRange(c, 97, 122) && !Canvas2.inRange(c, 65, 90)) {
                return -7;
            }
        }

        if (Canvas2.length(password) < 6) {
            return -5;
        }
        if (!Canvas2.inRange(number, enabled ? 0 : 1, 999)) {
            return -6;
        } else {
            return 0;
        }
    }
}
