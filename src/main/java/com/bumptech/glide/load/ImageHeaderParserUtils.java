/*
 * Asks a list of image header parsers in turn for an image's type or orientation, and takes the
 * first answer that is not the unknown value. A source can be an InputStream, a ByteBuffer or a
 * ParcelFileDescriptorRewinder. Each public method wraps its source in a small
 * OrientationOperation or TypeOperation callback. The shared loops applyOrientationOperation and
 * applyTypeOperation call that callback once per parser. Stream sources are marked once and reset
 * after every parser, and descriptor sources are rewound and reopened for every parser, so each
 * parser starts reading from the same position.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ImageHeaderParserUtils {
   /**
    * A null stream gives the unknown orientation without asking any parser. A stream without mark
    * support is wrapped in a RecyclableBufferedInputStream that draws its buffers from arrayPool,
    * so it can be reset between parsers.
    */
   public static int getOrientation(List<ImageHeaderParser> parsers, final InputStream stream, final ArrayPool arrayPool) throws IOException {
      if (stream == null) {
         return ImageHeaderParser.UNKNOWN_ORIENTATION;
      } else {
         InputStream markedStream = stream;
         if (!stream.markSupported()) {
            markedStream = new RecyclableBufferedInputStream(stream, arrayPool);
         }

         // Each parser reads from the mark and the stream is reset afterwards.
         markedStream.mark(5242880);
         // Copied into a final local because markedStream is reassigned above, and the anonymous
         // callback can only capture a final or effectively final variable.
         final InputStream resettableStream = markedStream;
         return applyOrientationOperation(parsers, new ImageHeaderParserUtils.OrientationOperation() {
            public int apply(ImageHeaderParser parser) throws IOException {
               int orientation;
               try {
                  orientation = parser.getOrientation(resettableStream, arrayPool);
               } finally {
                  // Resetting in finally puts the stream back at the mark even when the parser
                  // throws; the exception still propagates and ends the whole search.
                  resettableStream.reset();
               }

               return orientation;
            }
         });
      }
   }

   /**
    * Stops at the first parser that reports a known orientation: if the first returns unknown and
    * the second returns 6, the result is 6 and later parsers are never asked. An empty list yields
    * unknown, and an exception from any parser ends the loop and reaches the caller.
    */
   private static int applyOrientationOperation(List<ImageHeaderParser> parsers, ImageHeaderParserUtils.OrientationOperation operation) throws IOException {
      int i = 0;

      for(int size = parsers.size(); i < size; ++i) {
         int orientation = operation.apply(parsers.get(i));
         if (orientation != ImageHeaderParser.UNKNOWN_ORIENTATION) {
            return orientation;
         }
      }

      return ImageHeaderParser.UNKNOWN_ORIENTATION;
   }

   /**
    * Uses the same mark-and-reset scheme as the stream orientation lookup but asks each parser for
    * the image type; the parser's getType call here takes no array pool.
    */
   public static ImageType getType(List<ImageHeaderParser> parsers, final InputStream stream, final ArrayPool arrayPool) throws IOException {
      if (stream == null) {
         return ImageType.UNKNOWN;
      } else {
         InputStream markedStream = stream;
         if (!stream.markSupported()) {
            markedStream = new RecyclableBufferedInputStream(stream, arrayPool);
         }

         // Each parser reads from the mark and the stream is reset afterwards.
         markedStream.mark(5242880);
         final InputStream resettableStream = markedStream;
         return applyTypeOperation(parsers, new ImageHeaderParserUtils.TypeOperation() {
            public ImageType apply(ImageHeaderParser parser) throws IOException {
               ImageType type;
               try {
                  type = parser.getType(resettableStream);
               } finally {
                  resettableStream.reset();
               }

               return type;
            }
         });
      }
   }

   /**
    * A null buffer yields UNKNOWN without asking any parser; otherwise each parser receives the
    * same buffer object, with no reset step in between.
    */
   public static ImageType getType(List<ImageHeaderParser> parsers, final ByteBuffer buffer) throws IOException {
      return buffer == null ? ImageType.UNKNOWN : applyTypeOperation(parsers, new ImageHeaderParserUtils.TypeOperation() {
         public ImageType apply(ImageHeaderParser parser) throws IOException {
            return parser.getType(buffer);
         }
      });
   }

   /**
    * Mirrors the orientation loop: the first type other than UNKNOWN wins, an empty list gives
    * UNKNOWN, and a parser exception stops the search.
    */
   private static ImageType applyTypeOperation(List<ImageHeaderParser> parsers, ImageHeaderParserUtils.TypeOperation operation) throws IOException {
      int i = 0;

      for(int size = parsers.size(); i < size; ++i) {
         ImageType type = operation.apply(parsers.get(i));
         if (type != ImageType.UNKNOWN) {
            return type;
         }
      }

      return ImageType.UNKNOWN;
   }

   /**
    * Descriptor sources need no mark, because each parser gets a new buffered FileInputStream
    * opened on the rewound descriptor.
    */
   public static int getOrientation(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder source, final ArrayPool arrayPool) throws IOException {
      return applyOrientationOperation(parsers, new ImageHeaderParserUtils.OrientationOperation() {
         public int apply(ImageHeaderParser parser) throws IOException {
            InputStream stream = null;

            int orientation;
            try {
               // rewindAndGet runs before the stream is opened, so this parser starts at the
               // beginning no matter where the previous parser stopped.
               stream = new RecyclableBufferedInputStream(new FileInputStream(source.rewindAndGet().getFileDescriptor()), arrayPool);
               orientation = parser.getOrientation(stream, arrayPool);
            } catch (Throwable e) {
               if (stream != null) {
                  try {
                     stream.close();
                  } catch (IOException ignored) {
                  }
               }

               source.rewindAndGet();
               throw e;
            }

            try {
               // stream is non-null here, because reaching this point means both the constructor
               // and the parse succeeded.
               stream.close();
            } catch (IOException ignored) {
            }

            // Rewinding after the close leaves the descriptor at its start for the next parser or
            // for the caller.
            source.rewindAndGet();
            return orientation;
         }
      });
   }

   /**
    * Type counterpart of the descriptor orientation lookup, with the same open, parse, close and
    * rewind sequence for each parser.
    */
   public static ImageType getType(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder source, final ArrayPool arrayPool) throws IOException {
      return applyTypeOperation(parsers, new ImageHeaderParserUtils.TypeOperation() {
         public ImageType apply(ImageHeaderParser parser) throws IOException {
            InputStream stream = null;

            ImageType type;
            try {
               stream = new RecyclableBufferedInputStream(new FileInputStream(source.rewindAndGet().getFileDescriptor()), arrayPool);
               type = parser.getType(stream);
            } catch (Throwable e) {
               if (stream != null) {
                  try {
                     stream.close();
                  } catch (IOException ignored) {
                  }
               }

               source.rewindAndGet();
               throw e;
            }

            try {
               stream.close();
            } catch (IOException ignored) {
            }

            source.rewindAndGet();
            return type;
         }
      });
   }

   /**
    * Runs one parser against a source the callback has captured; an IOException thrown here aborts
    * the whole search.
    */
   private interface OrientationOperation {
      int apply(ImageHeaderParser parser) throws IOException;
   }

   /**
    * Type counterpart of OrientationOperation, where UNKNOWN means the parser could not tell and
    * the next parser is tried.
    */
   private interface TypeOperation {
      ImageType apply(ImageHeaderParser parser) throws IOException;
   }
}
