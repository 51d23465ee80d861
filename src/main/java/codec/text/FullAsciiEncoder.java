package codec.text;

/**
 * FullAsciiEncoder maps each character to one or two symbols. Space, digits
 * and lower-case letters take a single symbol; other ASCII characters take a
 * shift symbol (0, 1 or 2) followed by a value. Characters above 127 are
 * prefixed with the symbols 0x01 0x1E and encoded as the character minus 128.
 */
final class FullAsciiEncoder extends BaseEncoder {

    /**
     * Append the symbols for the provided character.
     *
     * @return number of symbols appended
     */
    @Override
    int encodeChar(char ch, StringBuilder o) {
        if (ch == ' ') { // $03 for space
            o.append((char) 3);
            return 1;
        }
        if (ch >= '0' && ch <= '9') { // $04 - $0D for digits
            o.append((char) (ch - 44));
            return 1;
        }
        if (ch >= 'a' && ch <= 'z') { // $0E - $27 for letters
            o.append((char) (ch - 83));
            return 1;
        }
        // remaining codes use a shift symbol followed by a value
        if (ch < ' ') {
            o.append((char) 0x00);
        } else // symbols ! to /
        if (ch <= 47) {
            o.append((char) 0x01); ch -= 33;
        } else // symbols : to @
        if (ch <= 64) {
            o.append((char) 0x01); ch -= 43;
        } else // symbols [ \ ] ^ _
        if (ch >= 91 && ch <= 95) {
            o.append((char) 0x01); ch -= 69;
        } else // symbol `
        if (ch == 96) {
            o.append((char) 0x02); ch -= 96;
        } else // upper-case letters
        if (ch <= 90) {
            o.append((char) 0x02); ch -= 64;
        } else // symbols { | } ~ and DEL
        if (ch <= 127) {
            o.append((char) 0x02); ch += 27 - 123;
        } else {
            o.append("\u0001\u001e");  // prefix for characters above 127
            int len = encodeChar((char) (ch - 128), o);
            len += 2;  // the two prefix symbols
            return len;
        }
        o.append(ch);
        return 2;  // shift symbol and value
    }
    /**
     * Return the group length of this encoder.
     *
     * @return group length
     */
    @Override
    public int groupSize() {
        return 2;
    }
}
