// Stand-in for VasDolly's channel reader (not served by any registry): reads a channel that a
// packaging step wrote into an APK, from the APK Signing Block (V2) or the zip comment (V1).
package com.leon.channel.reader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipFile;

public class ChannelReader {
    /**
     * ID of the channel's ID-value pair in the APK Signing Block.
     */
    public static final int CHANNEL_BLOCK_ID = 0x881155ff;

    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;
    private static final byte[] SIGNING_BLOCK_MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    /**
     * The channel in the APK Signing Block; null when there is no block or no channel pair.
     */
    public static String getChannelByV2(File apk) {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long eocd = findEocd(file);
            if (eocd < 0) {
                return null;
            }
            // The central directory's offset, at 16 bytes into the end-of-central-directory record.
            long centralDir = readLittleEndian(file, eocd + 16, 4).getInt() & 0xffffffffL;
            if (centralDir < 24) {
                return null;
            }
            // The block ends with its size (8 bytes) and the 16-byte magic, just before the
            // central directory.
            ByteBuffer footer = readLittleEndian(file, centralDir - 24, 24);
            long blockSize = footer.getLong();
            byte[] magic = new byte[16];
            footer.get(magic);
            if (!Arrays.equals(magic, SIGNING_BLOCK_MAGIC) || blockSize < 24 || blockSize > centralDir - 8) {
                return null;
            }
            // The pairs lie between the leading size field and the footer.
            ByteBuffer pairs = readLittleEndian(file, centralDir - blockSize, (int) (blockSize - 24));
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                if (length < 4 || length > pairs.remaining()) {
                    return null;
                }
                int id = pairs.getInt();
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (id == CHANNEL_BLOCK_ID) {
                    return new String(value, StandardCharsets.UTF_8);
                }
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The zip's end-of-central-directory comment; null when it is empty or the file is no zip.
     */
    public static String getChannelByV1(File apk) {
        try (ZipFile zip = new ZipFile(apk)) {
            String comment = zip.getComment();
            // The whole comment is returned as the channel, whereas VasDolly's reader takes the
            // channel only from a comment that ends in the length and marker its writer appends,
            // and gives null otherwise.
            return comment == null || comment.isEmpty() ? null : comment;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Offset of the end-of-central-directory record, searched back from the end over the largest
     * comment a zip can hold; -1 when there is none.
     */
    private static long findEocd(RandomAccessFile file) throws IOException {
        long length = file.length();
        if (length < EOCD_MIN_SIZE) {
            return -1;
        }
        int tailSize = (int) Math.min(length, EOCD_MIN_SIZE + 0xffff);
        ByteBuffer tail = readLittleEndian(file, length - tailSize, tailSize);
        for (int pos = tailSize - EOCD_MIN_SIZE; pos >= 0; --pos) {
            int commentLength = tail.getShort(pos + 20) & 0xffff;
            if (tail.getInt(pos) == EOCD_SIGNATURE && pos + EOCD_MIN_SIZE + commentLength == tailSize) {
                return length - tailSize + pos;
            }
        }
        return -1;
    }

    private static ByteBuffer readLittleEndian(RandomAccessFile file, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
