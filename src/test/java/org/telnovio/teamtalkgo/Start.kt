package org.telnovio.teamtalkgo

import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import web.WebStandIn

/**
 * The start command (README): starts the app as the launcher would, with the web services' stand-in
 * (stubs/web) running, prints the texts on the screen and writes target/screens/start.png.
 * Not a test: `mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class Start {
    private var stand: WebStandIn? = null

    @After fun stop() { Host.finish(); stand?.stop() }

    @Test fun start() {
        stand = WebStandIn.start(File("stubs/web/data"), 443)
        WebStandIn.trust()
        val app = RuntimeEnvironment.getApplication()
        val i = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity")
        Host.launch(Class.forName(i.component!!.className).asSubclass(android.app.Activity::class.java), i)
        Host.idle(3000)
        println("On screen (${Host.top.javaClass.simpleName}):")
        Host.texts().forEach { println("  $it") }
        println("Screenshot: ${Host.screenshot("start").absolutePath}")
    }
}
