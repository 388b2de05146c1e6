// Stand-in for the phone's camera hardware behind CameraX (no camera binds under Robolectric): a capture writes a
// photo of a card to the requested file and reports it saved.
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.camera.core.ImageCapture
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(ImageCapture::class)
class ShadowImageCapture {
    @Implementation
    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        val photo = Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888)
        Canvas(photo).apply {
            drawColor(Color.WHITE)
            drawRect(40f, 40f, 816f, 140f, Paint().apply { color = Color.BLUE })
        }
        // Only file targets work here. Real ImageCapture also writes to MediaStore or an
        // OutputStream, and for those targets file is null.
        val file = options.file!!
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file))) }
    }
}
