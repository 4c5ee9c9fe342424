/*
 * Static pass-throughs to a MediaParser.InputReader for reading and length, plus helpers that cast
 * an Object to that interface and wrap an IOException as an unchecked one.
 */
package androidx.tracing;

import android.media.MediaParser;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class MediaParserInputReaderHelper {
  public static int read(MediaParser.InputReader inputReader, byte[] buffer, int offset, int size) throws IOException {
    return inputReader.read(buffer, offset, size);
  }

  public static long getLength(MediaParser.InputReader inputReader) {
    return inputReader.getLength();
  }

  public static MediaParser.InputReader asInputReader(Object obj) {
    // A non-InputReader argument throws ClassCastException, while null passes through as null.
    return (MediaParser.InputReader) obj;
  }

  public static UncheckedIOException toUncheckedIOException(IOException ioe) {
    // The exception is returned rather than thrown, so the caller must throw it.
    return new UncheckedIOException(ioe);
  }
}
