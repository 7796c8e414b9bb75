/*
 * Tests ImageHeaderParserUtils type and EXIF orientation lookups from InputStream, ByteBuffer and
 * ParcelFileDescriptorRewinder sources. Stream and buffer lookups run a two-parser list whose
 * first parser never answers, so each correct result has to come from DefaultImageHeaderParser
 * reading from the start. Stream and descriptor data is written to temp files in the app cache
 * directory.
 */
package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.midaza.notimanager.AppTestCase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ImageHeaderParserUtilsTest extends AppTestCase {
    /**
     * Bytes the tests expect to be typed PNG and to give no orientation, -1.
     */
    private static final byte[] PNG = {
            (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n',
            0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0};
    /**
     * Bytes the tests expect to be typed JPEG with EXIF orientation 6.
     */
    private static final byte[] JPEG_ROTATED_90 = {
            (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1, 0, 34,
            'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
            0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0,
            (byte) 0xff, (byte) 0xd9};

    /** Reads past the header and gives no answer, so the next parser needs the stream rewound. */
    private static final ImageHeaderParser READS_AND_GIVES_UP = new ImageHeaderParser() {
        @Override public ImageType getType(InputStream is) throws IOException {
            // Consumes eight bytes before giving up; the ByteBuffer forms read nothing.
            is.read(new byte[8]);
            return ImageType.UNKNOWN;
        }
        @Override public ImageType getType(ByteBuffer buffer) {
            return ImageType.UNKNOWN;
        }
        @Override public int getOrientation(InputStream is, ArrayPool pool) throws IOException {
            is.read(new byte[8]);
            return -1;
        }
        @Override public int getOrientation(ByteBuffer buffer, ArrayPool pool) {
            return -1;
        }
    };

    /**
     * The dummy parser goes first, so each lookup has to fall through to DefaultImageHeaderParser.
     */
    private final List<ImageHeaderParser> parsers = Arrays.asList(READS_AND_GIVES_UP, new DefaultImageHeaderParser());
    /** One parser for descriptors: on the JVM, closing a FileInputStream closes the descriptor it was given. */
    private final List<ImageHeaderParser> parser = Collections.singletonList(new DefaultImageHeaderParser());
    /**
     * Passed as the ArrayPool argument to every stream and descriptor call.
     */
    private final ArrayPool pool = new LruArrayPool();

    /**
     * try-with-resources closes the output stream, so the bytes are on disk before the file is
     * returned.
     */
    private File write(byte[] bytes) throws IOException {
        File file = File.createTempFile("image", ".bin", app().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Opens the file read-only as a ParcelFileDescriptor inside a rewinder; these are used only
     * with the single-parser list.
     */
    private ParcelFileDescriptorRewinder rewinder(byte[] bytes) throws IOException {
        return new ParcelFileDescriptorRewinder(ParcelFileDescriptor.open(write(bytes), ParcelFileDescriptor.MODE_READ_ONLY));
    }

    @Test
    public void typeOfPngAndJpegFromStreamBufferAndDescriptor() throws Exception {
        // After the lookup the stream is expected to be back at its first byte, 0x89, so the
        // caller can still read it from the start.
        InputStream png = new ByteArrayInputStream(PNG);
        assertEquals(ImageType.PNG, ImageHeaderParserUtils.getType(parsers, png, pool));
        assertEquals(0x89, png.read());
        assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(parsers, new FileInputStream(write(JPEG_ROTATED_90)), pool));
        assertEquals(ImageType.PNG, ImageHeaderParserUtils.getType(parsers, ByteBuffer.wrap(PNG)));
        assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(parsers, ByteBuffer.wrap(JPEG_ROTATED_90)));
        assertEquals(ImageType.PNG, ImageHeaderParserUtils.getType(parser, rewinder(PNG), pool));
        assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(parser, rewinder(JPEG_ROTATED_90), pool));
        // A null stream is expected to give UNKNOWN rather than throw.
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(parsers, (InputStream) null, pool));
    }

    @Test
    public void exifOrientationFromStreamAndDescriptor() throws Exception {
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, new FileInputStream(write(JPEG_ROTATED_90)), pool));
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, new ByteArrayInputStream(JPEG_ROTATED_90), pool));
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parser, rewinder(JPEG_ROTATED_90), pool));
        // PNG data has no orientation, so -1 is expected, as for the null stream below.
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(parser, rewinder(PNG), pool));
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(parsers, (InputStream) null, pool));
    }
}
