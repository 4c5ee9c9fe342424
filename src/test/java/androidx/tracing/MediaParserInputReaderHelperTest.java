/*
 * Checks MediaParserInputReaderHelper's read, getLength, asInputReader and toUncheckedIOException.
 * It uses a hand-built MediaParser.InputReader that fills the requested bytes with 1, 2, 3… and
 * throws for any read longer than three bytes.
 */
package androidx.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.media.MediaParser;

import java.io.IOException;

import org.junit.Test;

/** Job 22: the helper's four calls. */
public class MediaParserInputReaderHelperTest {
    /** An input of known length that serves its bytes, then fails. */
    private static MediaParser.InputReader reader(long length) {
        return new MediaParser.InputReader() {
            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                // The over-long read is how the test makes the source fail, so the helper's
                // handling of a failing read can be checked.
                if (readLength > 3) throw new IOException("source gone");
                // Byte i of a read gets the value i + 1 at offset + i, so a 2-byte read into
                // offset 3 leaves 1 at index 3 and 2 at index 4.
                for (int i = 0; i < readLength; i++) buffer[offset + i] = (byte) (i + 1);
                return readLength;
            }

            @Override
            public long getPosition() {
                return 0;
            }

            @Override
            public long getLength() {
                return length;
            }
        };
    }

    @Test
    public void readsLengthCastsAndWraps() throws Exception {
        byte[] buffer = new byte[5];
        // The helper must return the reader's count and write at the given offset, not at 0.
        assertEquals(2, MediaParserInputReaderHelper.read(reader(10), buffer, 3, 2));
        assertEquals(1, buffer[3]);
        assertEquals(2, buffer[4]);
        // Five bytes exceed the reader's limit of three, and the IOException must come out of the
        // helper as an IOException.
        assertThrows(IOException.class, () -> MediaParserInputReaderHelper.read(reader(10), buffer, 0, 5));

        assertEquals(10, MediaParserInputReaderHelper.getLength(reader(10)));
        // An unknown length of -1 passes through as it is.
        assertEquals(-1, MediaParserInputReaderHelper.getLength(reader(-1)));

        MediaParser.InputReader input = reader(1);
        assertSame(input, MediaParserInputReaderHelper.asInputReader(input));
        assertNull(MediaParserInputReaderHelper.asInputReader(null));
        // A non-reader fails with ClassCastException, so asInputReader casts rather than checks,
        // and null casts to null.
        assertThrows(ClassCastException.class, () -> MediaParserInputReaderHelper.asInputReader("not a reader"));

        IOException cause = new IOException("x");
        // The wrapper keeps the original exception as its cause; a null argument throws
        // NullPointerException instead.
        assertSame(cause, MediaParserInputReaderHelper.toUncheckedIOException(cause).getCause());
        assertThrows(NullPointerException.class, () -> MediaParserInputReaderHelper.toUncheckedIOException(null));
    }
}
