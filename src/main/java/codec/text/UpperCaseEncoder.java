package codec.text;

/**
 * UpperCaseEncoder encodes carriage return, space, '*', '>', digits and
 * upper-case letters as one symbol each, written in groups of three.
 */
final class UpperCaseEncoder extends BaseEncoder {

    @Override
    public void encode(EncodeState state) {
        StringBuilder buffer = new StringBuilder();
        while (state.hasMore()) {
            char ch = state.currentChar();
            state.position++;
            encodeChar(ch, buffer);
            if (buffer.length() % 3 == 0) {
                BaseEncoder.emitGroup(state, buffer);
                if (EncodeUtil.countAvailable(state.input(), state.position,
                        groupSize()) != groupSize()) {
                    // fewer characters than a full group remain
                    state.setStatus(0);
                    break;
                }
            }
        }
        flush(state, buffer);
    }

    /**
     * Append a one-symbol output representation determined by the provided
     * character.
     *
     * @param ch {@code char} input character
     * @param o {@code StringBuilder} appended output
     * @return {@code int} 1
     */
    @Override
    int encodeChar(char ch, StringBuilder o) {
        switch (ch) {
            case '\r': ch = 0x00; break;
            case ' ': ch = 0x03; break;
            case '*': ch = 0x01; break;
            case '>': ch = 0x02; break;
            default:
                if (ch >= '0' && ch <= '9') {
                    ch -= 44;
                } else if (ch >= 'A' && ch <= 'Z') {
                    ch -= 51;
                } else {
                    EncodeUtil.reject(ch);
                    return 1;
                }
        }
        o.append(ch);
        return 1;
    }

    /**
     * Return the group length of this encoder.
     *
     * @return group length
     */
    @Override
    public int groupSize() {
        return 3;
    }

    /**
     * Finish encoding: moves the position back over the characters still in
     * the buffer and appends the symbol 0xFE unless exactly one character is
     * left with room for exactly one symbol.
     */
    @Override
    void flush(EncodeState state, StringBuilder buffer) {
        state.flushBits();
        int diff = state.getTable().size() - state.getLimit();
        int pad = buffer.length();
        state.position -= pad;
        if (state.available() > 1 ||
            diff > 1 ||
            state.available() != diff)
            state.append((char) 0xFE);
        if (state.getStatus() < 0)
            state.setStatus(0);
    }
}
