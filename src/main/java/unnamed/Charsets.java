package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The text encodings the app uses: UTF-8 by default, US-ASCII for WAV chunk tags. */
public abstract class Charsets {
    public static final Charset DEFAULT = StandardCharsets.UTF_8;
    public static final Charset US_ASCII = StandardCharsets.US_ASCII;
}
