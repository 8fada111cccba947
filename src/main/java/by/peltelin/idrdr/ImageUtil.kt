/*
 * Decodes an image stream with BitmapFactory and throws IOException naming the given MIME type
 * when decoding yields null.
 */
package by.peltelin.idrdr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.io.InputStream

object ImageUtil {
    @Throws(IOException::class)
    fun decodeImage(mimeType: String?, inputStream: InputStream): Bitmap =
        BitmapFactory.decodeStream(inputStream) ?: throw IOException("Could not decode image of type $mimeType")
}
