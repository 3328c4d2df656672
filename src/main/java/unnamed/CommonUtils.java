/*
 * Shared helpers for the rest of the program: exception chaining that works across SDK levels,
 * closing resources without losing the first failure, DER encoding of object identifiers,
 * sequences and length-prefixed values, derivation of a 16-byte AES key, array and set builders,
 * and a small ledger file of muted audio session ids. The close paths pass close failures to
 * addSuppressed so that the original exception stays the one reported. writeMutedSessions writes
 * the ledger through writeString and closeFinally, and restoreMutedSessions reads it back through
 * readLines. encodeOid and encodeSequence both finish in encodeTlv.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.media.audiofx.DynamicsProcessing;
import android.util.Log;

import com.agrohi.nomus.FilterService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class CommonUtils {
    /**
     * Visible across threads because it is volatile; the stage starts at 1 and the text starts
     * empty.
     */
    public static volatile int setupStage;
    public static volatile String setupText;
    /**
     * toArray returns this one zero-length array for every empty collection instead of allocating
     * a new one.
     */
    public static final Object[] emptyArray;
    /**
     * DER encoding of an ASN.1 NULL: tag 5 followed by length 0.
     */
    public static final byte[] asn1Null;

    static {
        setupStage = 1;
        setupText = "";

        emptyArray = new Object[0];
        asn1Null = new byte[] { 5, 0 };
    }

    /**
     * Passing the same object twice is ignored, because Throwable.addSuppressed rejects
     * self-suppression with IllegalArgumentException.
     */
    public static void addSuppressed(Throwable throwable, Throwable exception) {
        try {
            if (throwable == exception) {
                return;
            }
            else {
                // Below SDK 19 the call goes through the reflective method held by
                // SuppressedAccess and is skipped when that is null. An unknown level (null) takes
                // the direct call.
                Integer sdkInt = AndroidSdk.sdkInt;
                if (sdkInt != null && sdkInt.intValue() < 19) {
                    Method method = SuppressedAccess.addSuppressedMethod;
                    if (method != null) {
                        method.invoke(throwable, exception);
                    }
                }
                else {
                    throwable.addSuppressed(exception);
                }
                return;
            }
        }
        catch (Throwable thrown) {
            // Any failure, including a reflective InvocationTargetException, is rethrown unchecked
            // and not wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Equality that tolerates null: two nulls are equal, and null never equals a non-null value.
     */
    public static boolean safeEquals(Object value, Object other) {
        if (value == null) {
            if (other == null) {
                return true;
            }
            return false;
        }
        return value.equals(other);
    }

    public static void checkRadix(int radix) {
        IntRange validRadixRange;
        // Accepts 2 through 36 inclusive. A radix of 1 or 37 throws, with the range in the
        // message.
        if (2 <= radix ? (radix < 37) : false) {
            return;
        }
        else {
            validRadixRange = new IntRange(2, 36, 1);
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + validRadixRange);
        }
    }

    /**
     * Bounds are checked before order. (-1, 3, 5) throws IndexOutOfBoundsException, and (3, 2, 5)
     * passes that check and then throws IllegalArgumentException. An endIndex equal to size is
     * allowed.
     */
    public static void checkFromToIndex(int startIndex, int endIndex, int size) {
        if ((startIndex < 0) || (endIndex > size)) {
            throw new IndexOutOfBoundsException("fromIndex: " + startIndex + ", toIndex: " + endIndex + ", size: " + size);
        }
        else {
            if (startIndex > endIndex) {
                throw new IllegalArgumentException("fromIndex: " + startIndex + " > toIndex: " + endIndex);
            }

            return;
        }
    }

    /**
     * With no pending cause the release runs directly and its failure propagates. With a cause,
     * close failures are attached to the cause as suppressed, so the cause stays the one reported.
     */
    public static final void closeFinallyParser(XmlResourceParser parser, Throwable cause) throws Exception {
        if (cause == null) {
            if (parser instanceof AutoCloseable) {
                parser.close();
                return;
            }
            else {
                if (parser instanceof ExecutorService) {
                    ExecutorService executor = (ExecutorService) parser;

                    // The common pool is shared, so it is never shut down here.
                    if (executor == ForkJoinPool.commonPool()) {
                        return;
                    }
                    else {
                        boolean terminated = executor.isTerminated();
                        if (terminated) {
                            return;
                        }
                        else {
                            executor.shutdown();
                            // The first interrupt forces the executor down with shutdownNow and
                            // the wait continues. The interrupt flag is restored once termination
                            // is confirmed, so the caller still sees it.
                            boolean interrupted = false;
                            while (true) {
                                try {
                                    if (executor.awaitTermination(1L, TimeUnit.DAYS)) {
                                        break;
                                    }
                                }
                                catch (InterruptedException ignored) {
                                    if (!interrupted) {
                                        executor.shutdownNow();
                                        interrupted = true;
                                    }
                                }
                            }
                            if (interrupted) {
                                Thread.currentThread().interrupt();
                            }
                        }
                        return;
                    }
                }
                else {
                    if (parser instanceof TypedArray) {
                        ((TypedArray) parser).recycle();
                        return;
                    }
                    else {
                        throw new IllegalArgumentException();
                    }
                }
            }
        }
        else {
            try {
                ResourceCloser.closeQuietly(parser);
            }
            catch (Throwable closeFailure) {
                CommonUtils.addSuppressed(cause, closeFailure);
            }
            return;
        }
    }

    /**
     * A null closeable is a no-op. Without a cause a close failure propagates. With one, the
     * failure is added to the cause and the method returns normally, leaving the caller to rethrow
     * the cause.
     */
    public static final void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (closeable != null) {
            if (cause == null) {
                closeable.close();
                return;
            }
            else {
                try {
                    closeable.close();
                }
                catch (Throwable closeFailure) {
                    CommonUtils.addSuppressed(cause, closeFailure);
                }
                return;
            }
        }
        return;
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. The stream is left open, and a zero-length
     * read just loops again.
     */
    public static void copy(InputStream input, ByteArrayOutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count = input.read(buffer);
        while (count >= 0) {
            out.write(buffer, 0, count);
            count = input.read(buffer);
        }
    }

    /**
     * Maps a primitive class to its wrapper by name, with void mapped to Void; any other class is
     * returned unchanged.
     */
    public static final Class boxedClass(ClassRegistry registry) {
        if (RegisteredType.class.isPrimitive()) {
            switch (RegisteredType.class.getName()) {
                case "byte": {
                    return Byte.class;
                }
                case "short": {
                    return Short.class;
                }
                case "int": {
                    return Integer.class;
                }
                case "long": {
                    return Long.class;
                }
                case "char": {
                    return Character.class;
                }
                case "float": {
                    return Float.class;
                }
                case "double": {
                    return Double.class;
                }
                case "boolean": {
                    return Boolean.class;
                }
                case "void": {
                    return Void.class;
                }
            }
        }
        return RegisteredType.class;
    }

    /**
     * HKDF with HMAC-SHA256: an extract step keyed with a 32-byte zero salt, then one expand round
     * keyed by the resulting pseudorandom key. The same shared secret always yields the same key.
     */
    public static byte[] deriveAesKey(byte[] sharedSecret) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] zeroSalt = new byte[32];
        Mac prkHmac = Mac.getInstance("HmacSHA256");
        prkHmac.init(new SecretKeySpec(zeroSalt, "HmacSHA256"));
        byte[] prk = prkHmac.doFinal(sharedSecret);

        Mac expand = Mac.getInstance("HmacSHA256");
        expand.init(new SecretKeySpec(prk, "HmacSHA256"));

        byte[] keyInfo = "adb pairing_auth aes-128-gcm key".getBytes(Charsets.DEFAULT);

        expand.update(keyInfo);

        // The first expand block is HMAC(prk, info followed by 0x01). Its 32 bytes are cut to the
        // first 16 for AES-128.
        byte[] okm = expand.doFinal(new byte[] { 1 });

        byte[] aesKey = new byte[16];
        System.arraycopy(okm, 0, aesKey, 0, 16);

        return aesKey;
    }

    public static List singletonList(Object element) {
        return Collections.singletonList(element);
    }

    /**
     * Capacity that holds elementsSize entries at the 0.75 load factor without rehashing. 3 gives
     * (int)(3 / 0.75 + 1) = 5, 2 gives 3, and 2^30 or more saturates at Integer.MAX_VALUE.
     * Negative input is returned unchanged.
     */
    public static final int initialCapacity(int elementsSize) {
        if (elementsSize < 0) {
            return elementsSize;
        }
        else if (elementsSize < 3) {
            return (elementsSize + 1);
        }
        else if (elementsSize < 1073741824) {
            return (int) ((((float)(elementsSize) / 0.75f) + 1.0f));
        }
        else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * DER-encodes a dotted object identifier as tag 6 plus content. Each arc must parse as a long,
     * so an empty or non-numeric segment throws NumberFormatException. At least two arcs are
     * needed, because the second is read without a check.
     */
    public static byte[] encodeOid(String oidString) throws IOException {
        String delimiter = ".";
        List list;
        int startIndex = 0;
        int delimiterIndex = StringUtilsKt.indexOf(oidString, delimiter, startIndex);
        if (delimiterIndex != -1) {
            ArrayList parts = new ArrayList(10);
            do {
                CharSequence charSequence = oidString.subSequence(startIndex, delimiterIndex);
                parts.add(charSequence.toString());
                startIndex = delimiter.length() + delimiterIndex;
                delimiterIndex = StringUtilsKt.indexOf(oidString, delimiter, startIndex);
            } while (delimiterIndex != -1);
            CharSequence charSequence = oidString.subSequence(startIndex, oidString.length());
            parts.add(charSequence.toString());
            list = parts;
        }
        else {
            list = CommonUtils.singletonList(oidString);
        }
        ArrayList parsed = new ArrayList(IterableUtils.size(list));
        Iterator partIterator = list.iterator();
        while (partIterator.hasNext()) {
            parsed.add(Long.valueOf(Long.parseLong((String) partIterator.next())));
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Number number = (Number) parsed.get(0);

        // the first two arcs share one byte
        out.write((int)(number.longValue() * 40L + ((Number) parsed.get(1)).longValue()));

        List subList;
        int count = parsed.size() - 2;
        // Arcs after the first two; when there are none, only the combined byte is written.
        if (count <= 0) {
            subList = EmptyList.INSTANCE;
        }
        else {
            if (count == 1) {
                if (parsed.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                subList = CommonUtils.singletonList(parsed.get((parsed.size() - 1)));
            }
            else {
                ArrayList result = new ArrayList(count);
                int size = parsed.size();
                for (int index = 2; index < size; ++index) {
                    result.add(parsed.get(index));
                }
                subList = result;
            }
        }

        Iterator arcIterator = subList.iterator();
        while (arcIterator.hasNext()) {
            long arc = ((Number) arcIterator.next()).longValue();
            // Each remaining arc is written in base 128, most significant digit first, with the
            // high bit set on every byte but the last. 840 = 6 * 128 + 72 gives 0x86 0x48, and
            // 113549 gives 0x86 0xF7 0x0D. A zero arc still yields one 0x00 byte because of the
            // do-while.
            ArrayList reversed = new ArrayList();

            // base-128 digits, least significant first
            do {
                reversed.add(Integer.valueOf((int)(arc & 127L)));
                arc >>= 7;
            } while (arc > 0L);

            // Walks from the highest digit down. digitIndex > 0 marks every byte except the final
            // one as continued.
            int digitIndex = reversed.size() - 1;
            if (digitIndex >= 0) {
                int index;
                do {
                    index = digitIndex - 1;
                    int flag = digitIndex > 0 ? 1 : 0;
                    out.write(((Number) reversed.get(digitIndex)).intValue() | (flag != 0 ? 0x80 : 0));
                    if (index < 0) {
                        break;
                    }
                    digitIndex = index;
                } while (true);
            }
        }

        return encodeTlv(6, out.toByteArray());
    }

    /**
     * A missing file throws from FileInputStream before the reader exists. A failure while reading
     * closes the reader, attaches any close error to the failure, and rethrows it.
     */
    public static ArrayList readLines(File file) throws IOException {
        Charset charset = Charsets.DEFAULT;
        ArrayList lines = new ArrayList();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
        try {
            Iterator linesIterator = new LinesIterable(new RegexSequence(1, reader)).iterator();

            while (linesIterator.hasNext()) {
                lines.add((String) linesIterator.next());
            }
        }
        catch (Throwable throwable) {
            CommonUtils.closeFinally(reader, throwable);
            throw throwable;
        }
        reader.close();
        return lines;
    }

    /**
     * Stores the ids one per line. An empty set deletes the ledger instead of writing an empty
     * file. An exception thrown while writing is caught and only logged as a warning.
     */
    public static void writeMutedSessions(FilterService context, Set ids) {
        Object writeResult;
        try {
            File file = new File(context.getFilesDir(), "muted_sessions");
            if (ids.isEmpty()) {
                writeResult = file.delete();
            }
            else {
                // The new contents go to a sibling .tmp file first, so a failed write leaves the
                // previous ledger as it was.
                File temp = new File(file.getPath() + ".tmp");
                String contents = CollectionsKt.joinToString(ids, "\n", null, 62);
                Charset charset = Charsets.DEFAULT;
                FileOutputStream stream = new FileOutputStream(temp);
                try {
                    CommonUtils.writeString(stream, contents, charset);
                }
                catch (Throwable throwable) {
                    CommonUtils.closeFinally(stream, throwable);
                    throw throwable;
                }
                stream.close();
                // replace the ledger only once the new contents are fully written
                writeResult = temp.renameTo(file);
            }
        }
        catch (Throwable th) {
            writeResult = new Failure(th);
        }
        Throwable throwable = FailureUtils.exceptionOf(writeResult);
        if (throwable != null) {
            Log.w("nomus", "mute ledger write failed", throwable);
        }
    }

    /**
     * Undoes the mutes recorded by writeMutedSessions. An absent or unreadable ledger ends the
     * method quietly and leaves the file in place. Otherwise each id gets a short-lived effect on
     * its session, and the ledger is deleted after every id has been tried, whether or not it
     * succeeded.
     */
    public static void restoreMutedSessions(Context context) {
        File file = new File(context.getFilesDir(), "muted_sessions");
        Object loadResult;
        try {
            ArrayList fileContent = CommonUtils.readLines(file);
            ArrayList ids = new ArrayList();
            loadResult = ids;
            int size = fileContent.size();
            int index = 0;
            while (index < size) {
                Object line = fileContent.get(index);
                index++;
                // Lines are trimmed and parsed in base 10, and blank or non-numeric lines are
                // skipped, so "12\n x\n 34" yields [12, 34].
                String trimmed = StringUtilsKt.trim((String) line).toString();
                Integer id = StringUtilsKt.toIntOrNull(trimmed, 10);
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        catch (Throwable th) {
            loadResult = new Failure(th);
        }
        List sessions = (List) (loadResult instanceof Failure ? null : loadResult);
        if (sessions == null) {
            return;
        }
        int acquired = 0;
        // If the second attempt for a session also fails, the session lands in the catch below, is
        // logged and is not counted. With [12, 34] where only 34 fails, the summary reads
        // "restored 1 of 2".
        for (Object element : sessions) {
            int sessionId = ((Number) element).intValue();
            Object outcome;
            try {
                Object controller;
                try {
                    controller = new DynamicsProcessing(Integer.MAX_VALUE, sessionId, null);
                }
                catch (Throwable th) {
                    controller = new Failure(th);
                }
                // fall back to the lowest priority when the session is already claimed
                if (FailureUtils.exceptionOf(controller) != null) {
                    // A failure here is not caught locally; it goes to the per-session catch.
                    controller = new DynamicsProcessing(0, sessionId, null);
                }
                DynamicsProcessing processing = (DynamicsProcessing) controller;
                try {
                    // An input gain of 0 dB is unity; the effect is then disabled.
                    processing.setInputGainAllChannelsTo(0.0f);
                    processing.setEnabled(false);
                } finally {
                    // freed even when an effect without control refuses the gain
                    processing.release();
                }
                outcome = acquired;
                acquired++;
            }
            catch (Throwable th) {
                outcome = new Failure(th);
            }
            Throwable error = FailureUtils.exceptionOf(outcome);
            if (error != null) {
                Log.i("nomus", "session " + sessionId + " not restored: " + error.getMessage());
            }
        }
        file.delete();
        Log.i("nomus", "restored " + acquired + " of " + sessions.size() + " sessions left muted");
    }

    /**
     * Rejects NaN, then rounds half up through Math.round, which clamps values outside the int
     * range. 2.5f gives 3 and -2.5f gives -2.
     */
    public static int roundToInt(float receiver) {
        if (Float.isNaN(receiver)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(receiver);
    }

    /**
     * Joins the already encoded parts in argument order and wraps them in a DER SEQUENCE (tag 48,
     * 0x30). No parts gives 0x30 0x00.
     */
    public static byte[] encodeSequence(byte[] ... parts) throws IOException {
        byte[] body = new byte[0];
        for (byte[] part : parts) {
            body = ArrayUtils.concat(body, part);
        }

        return encodeTlv(48, body);
    }

    /**
     * Empty input gives the shared EmptySetHolder set and one element gives an immutable singleton. More
     * elements give a LinkedHashSet that keeps first-seen order and drops duplicates; for example,
     * (1, 14, 0) iterates as 1, 14, 0.
     */
    public static Set setOf(Object ... elements) {
        Set setOf;
        if (elements.length == 0) {
            setOf = EmptySetHolder.INSTANCE;
        }
        else {
            if (elements.length != 1) {
                // Presized through initialCapacity so that adding every element never rehashes;
                // three elements give a capacity of 5.
                LinkedHashSet destination = new LinkedHashSet(CommonUtils.initialCapacity(elements.length));
                int length = elements.length;
                for (int index = 0; index < length; ++index) {
                    destination.add(elements[index]);
                }
                setOf = destination;
            }
            else {
                setOf = Collections.singleton(elements[0]);
            }
        }
        return setOf;
    }

    /**
     * Prints iMax elements starting at offset size, separated by ", " inside brackets. With offset
     * 2 and iMax 2 over [a, b, c, d] the result is "[c, d]". An element that is c itself prints as
     * "(this Collection)", so a collection that contains itself does not recurse.
     */
    public static final String collectionToString(Object[] collection, int size, int iMax, BaseList c) {
        StringBuilder sb = new StringBuilder(2 + iMax * 3);
        sb.append("[");
        for (int index = 0; index < iMax; index++) {
            if (index > 0) {
                sb.append(", ");
            }
            Object object = collection[size + index];
            if (object == c) {
                sb.append("(this Collection)");
            } else {
                sb.append(object);
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Always throws. It builds an AdbException naming the uninitialized property and rethrows it
     * through sneakyThrow, so callers need not declare it.
     */
    public static void throwLateinit(String name) {
        try {
            Throwable exception = new AdbException("lateinit property " + name + " has not been initialized");
            // drop the frames of this helper from the reported stack trace
            String className = CommonUtils.class.getName();
            StackTraceElement[] stackTrace = exception.getStackTrace();
            int length = stackTrace.length;
            // Index of the last frame from this class. If no frame matches it stays -1 and the
            // whole trace is kept.
            int lastIndex = -1;
            for (int index = 0; index < length; index++) {
                if (className.equals(stackTrace[index].getClassName())) {
                    lastIndex = index;
                }
            }
            exception.setStackTrace(Arrays.copyOfRange(stackTrace, lastIndex + 1, length));
            throw exception;
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Encode a Tag-Length-Value (TLV) structure
     */
    public static byte[] encodeTlv(int tag, byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        out.write(tag);

        // Lengths under 128 use the short form. Lengths 128 to 255 use 0x81 plus one byte, and
        // larger ones use 0x82 plus two big-endian bytes, so 300 becomes 0x82 0x01 0x2C. The tag
        // is written as its low eight bits.
        if (content.length < 128) {
            out.write(content.length);
        }
        else if (content.length < 256) {
            out.write(0x81);
            out.write(content.length);
        }
        else {
            out.write(0x82);
            out.write(content.length >> 8);
            out.write(content.length & 0xff);
        }

        out.write(content);

        return out.toByteArray();
    }

    /**
     * The array is sized from size() but filled from the iterator, so the result holds exactly
     * what was iterated even if the count differs. An empty collection returns the shared
     * emptyArray.
     */
    public static final Object[] toArray(Collection collection) {
        int size = collection.size();
        if (size != 0) {
            Iterator iterator = collection.iterator();
            if (iterator.hasNext()) {
                Object[] objectArray = new Object[size];
                int index = 0;
                while (true) {
                    int nextIndex = index + 1;
                    objectArray[index] = iterator.next();
                    if (nextIndex >= objectArray.length) {
                        if (!iterator.hasNext()) {
                            return objectArray;
                        }
                        // Grows by half, so 4 filled slots become 6. If that overflows, the size
                        // is capped at 2147483645, and an array already that large throws
                        // OutOfMemoryError.
                        int newSize = nextIndex * 3 + 1 >>> 1;
                        if (newSize <= nextIndex) {
                            newSize = 2147483645;
                            if (nextIndex >= 2147483645) {
                                throw new OutOfMemoryError();
                            }
                        }
                        objectArray = Arrays.copyOf(objectArray, newSize);
                    }
                    else if (!iterator.hasNext()) {
                        // The iterator gave fewer elements than size() promised, so the array is
                        // trimmed to the number copied.
                        return Arrays.copyOf(objectArray, nextIndex);
                    }
                    index = nextIndex;
                }
            }
        }
        return emptyArray;
    }

    /**
     * Works like toArray, but the new array has the component type of array, and array itself is
     * reused when it is large enough.
     */
    public static final Object[] toTypedArray(Collection collection, Object[] array) {
        int size = collection.size();
        int index = 0;
        if (size == 0) {
            if (array.length > 0) {
                // An empty collection nulls slot 0 of a non-empty array, marking where the data
                // ends, as Collection.toArray(T[]) does.
                array[0] = null;
                return array;
            }
        }
        else {
            Iterator iterator = collection.iterator();
            if (iterator.hasNext()) {
                Object[] objectArray;
                if (size <= array.length) {
                    objectArray = array;
                }
                else {
                    objectArray = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
                }
                while (true) {
                    int nextIndex = index + 1;
                    objectArray[index] = iterator.next();
                    if (nextIndex >= objectArray.length) {
                        if (!iterator.hasNext()) {
                            return objectArray;
                        }
                        int newSize = nextIndex * 3 + 1 >>> 1;
                        if (newSize <= nextIndex) {
                            newSize = 2147483645;
                            if (nextIndex >= 2147483645) {
                                throw new OutOfMemoryError();
                            }
                        }
                        objectArray = Arrays.copyOf(objectArray, newSize);
                    }
                    else if (!iterator.hasNext()) {
                        // When the caller's array is reused, only the slot after the data is
                        // nulled; any later slots keep their old values.
                        if (objectArray == array) {
                            array[nextIndex] = null;
                            return array;
                        }
                        return Arrays.copyOf(objectArray, nextIndex);
                    }
                    index = nextIndex;
                }
            }
            if (array.length > 0) {
                array[0] = null;
            }
        }
        return array;
    }

    /**
     * Text under 16384 chars is encoded in one call. Longer text goes through a CharsetEncoder in
     * 8192-char chunks that replaces malformed or unmappable input, so the buffers stay the same
     * size however long the text is.
     */
    public static final void writeString(FileOutputStream fileOutputStream, String text, Charset charset) throws IOException {
        if (text.length() < 16384) {
            fileOutputStream.write(text.getBytes(charset));
            return;
        }
        CharsetEncoder encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        CharBuffer input = CharBuffer.allocate(8192);
        // Sized for a full chunk at the charset's largest bytes per char, so one encode call has
        // room for all its output.
        ByteBuffer encoded = ByteBuffer.allocate(8192 * (int) Math.ceil(encoder.maxBytesPerChar()));
        // number of chars carried over from the previous chunk (an unfinished surrogate pair)
        int leftover = 0;
        int end;
        for (int offset = 0; offset < text.length(); offset = end) {
            int charsRead = Math.min(8192 - leftover, text.length() - offset);
            end = offset + charsRead;
            text.getChars(offset, end, input.array(), leftover);
            ((Buffer) input).limit(leftover + charsRead);
            // Assumes one char is carried over; it is reset to 0 below when the encoder consumed
            // the whole chunk.
            leftover = 1;
            boolean endOfInput = end == text.length();
            CoderResult result = encoder.encode(input, encoded, endOfInput);
            if (!result.isUnderflow()) {
                throw new IllegalStateException("Check failed.");
            }
            fileOutputStream.write(encoded.array(), 0, encoded.position());
            if (input.position() != input.limit()) {
                // Moves the unconsumed char, such as a high surrogate cut off from its pair, to
                // slot 0 so that the next chunk is appended after it.
                input.put(0, input.get());
            } else {
                leftover = 0;
            }
            ((Buffer) input).clear();
            ((Buffer) encoded).clear();
        }
    }

    /**
     * The cast to T is erased at run time, so any Throwable, checked or not, is thrown unchanged.
     * The RuntimeException return type lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
