package routine.acml;

import controlResources.common.EngCapabilities;

/**
 * One routine of the ETD model's "routines" list: its name, the engine type it runs on, its
 * instruction words, its instruction mask words and the size of its arguments. Gson fills the
 * fields from the model JSON; the words are 32-bit, 0 to 4294967295, so they are read as longs.
 */
public class AcmlFunc {
    /** Width in bits of one SDSP instruction word; the mask is stored in words of this width. */
    private static final int SDSP_WIDTH = 512;

    /**
     * Gson fills these fields by reflection; there are no setters. A routine without "code" or
     * "mask" leaves the array null, which the sizes below count as zero.
     */
    private String name;
    private EngCapabilities.EngineType engine;
    private long[] code;
    private long[] mask;
    private int argsSize;

    public String getRoutineName() {
        return name;
    }

    public EngCapabilities.EngineType getEngineType() {
        return engine;
    }

    public int getArgsSize() {
        return argsSize;
    }

    /**
     * @return number of instruction words
     */
    public int getBinSize() {
        return code == null ? 0 : code.length;
    }

    /**
     * @return number of instruction mask words
     */
    public int getBinMaskSize() {
        return mask == null ? 0 : mask.length;
    }

    /**
     * @return the instruction words of the file image, each word in width/8 bytes
     */
    public byte[] getHex(int width) {
        return toBytes(code, width);
    }

    /**
     * @return the mask words, each in one SDSP instruction word, so the mask takes
     *         getBinMaskSize() instruction slots after the code
     */
    public byte[] getMaskHex() {
        return toBytes(mask, SDSP_WIDTH);
    }

    /**
     * Each 32-bit word goes little-endian into the first four bytes of its slot; the rest of a
     * wider slot stays zero.
     */
    private static byte[] toBytes(long[] words, int width) {
        // Slot size in bytes; width 512 gives 64-byte slots, width 32 gives 4.
        int wordBytes = width / 8;
        int count = words == null ? 0 : words.length;
        byte[] bytes = new byte[count * wordBytes];
        for (int i = 0; i < count; i++) {
            // A slot narrower than 32 bits keeps only the low bytes; width 16 writes 2 bytes and
            // drops the upper half of the word.
            for (int b = 0; b < Math.min(4, wordBytes); b++) {
                // Low byte first: 0x12345678 becomes 78 56 34 12.
                bytes[i * wordBytes + b] = (byte) (words[i] >>> (8 * b));
            }
        }
        return bytes;
    }

    /**
     * @return true when every instruction word fits in width bits
     */
    boolean fitsWidth(int width) {
        if (code == null) {
            return true;
        }
        for (long word : code) {
            // Bit length of the word: 0x1FF has 9 bits and fails width 8. A negative long counts
            // as 64 bits.
            if (Long.SIZE - Long.numberOfLeadingZeros(word) > width) {
                return false;
            }
        }
        return true;
    }

    long getCodeWord(int index) {
        return code[index];
    }
}
