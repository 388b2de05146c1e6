// The start: the stand-in server comes up, then Robolectric (the app's host) launches App and LoginActivity as a
// phone's launcher would; prints what the login screen shows and writes its picture to target/start.png.
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = Host.launch()
        Host.settle(3000)
        println("Screen: " + activity.javaClass.simpleName)
        Host.texts(activity).forEach { println("  " + it) }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("Dialog:")
            Host.texts(dialog.window!!.decorView).forEach { println("  " + it) }
        }
        Host.picture(activity, File("target/start.png"))
    }
}
