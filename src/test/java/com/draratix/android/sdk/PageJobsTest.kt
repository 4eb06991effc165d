/*
 * Checks how the ad Activity reacts to its catalog web frame and page script: the ready and error
 * callbacks, alert dialogs the page requests, and the JavaScript engine the Activity exposes. Each
 * test launches through AdHost and waits on server requests, view state or the web view's last
 * loaded URL.
 */
package com.draratix.android.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import com.draratix.android.sdk.core.js.JavaScriptErrorListener
import com.draratix.android.sdk.graphics.LearnMoreView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PageJobsTest {
    private val host = AdHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun catalogFrameReadyOpensTheViewing() {
        // createOnly keeps the Activity at onCreate, so the first page load can be checked before
        // playback starts.
        val controller = host.launch(host.vastAd(clickThroughUrl = "https://advertiser.example"), createOnly = true)
        // The catalog URL from AdData, with the frame params from the Intent as its query.
        assertEquals("${host.server.url}/catalog?placement=rewarded", shadowOf(controller.webView).lastLoadedUrl)
        host.launched.start().resume()
        host.prepared()
        val learnMore = host.views(LearnMoreView::class.java).single()
        // Learn more stays hidden until the frame reports a ready ad.
        assertEquals(View.INVISIBLE, learnMore.visibility)

        // Replaces viewing-0 from the Intent, so later session events carry viewing-7.
        controller.vastAdReady("viewing-7", "${host.server.url}/session", "ad-1", "${host.server.url}/thanks")
        AdHost.waitUntil { learnMore.visibility == View.VISIBLE }
        assertEquals("viewing-7", controller.viewingId)
        host.playTo(2_600, "/session/viewing?ad_id=ad-1&viewing_id=viewing-7&event=first_quartile")
        host.completed()
        host.received("/session/viewing?ad_id=ad-1&viewing_id=viewing-7&event=complete")
        // After completion the web view shows the thank-you URL and the Activity stays open.
        AdHost.waitUntil { shadowOf(controller.webView).lastLoadedUrl == "${host.server.url}/thanks" }
        assertEquals(View.VISIBLE, controller.webView.visibility)
        assertFalse(host.activity.isFinishing)
    }

    @Test
    fun catalogFrameErrorShowsTheExitDialog() {
        val controller = host.launch(host.vastAd())
        host.prepared()
        // The error reaches the server as a client_error with the exit error type, and a dialog
        // shows while the video is paused.
        controller.vastAdError()
        host.received("/client_error?type=HYPRErrorExitingAd")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(host.videoView.isPlaying)
        host.launched.pause().resume()
        // A condition that already holds still runs the main looper once, which gives a restarted
        // video the chance to show.
        AdHost.waitUntil { true }
        assertFalse(host.videoView.isPlaying)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the dialog closes the ad as cancelled, with close event UNKNOWN.
        host.closedWith("UNKNOWN", Activity.RESULT_CANCELED)
    }

    @Test
    fun pageAlertPausesTheAdAndRunsTheClickedCall() {
        val controller = host.launch(host.vastAd())
        host.prepared()
        // 3,000 of 10,000 ms gives 12,000 / 10,000 = 1, so the first quartile fires.
        host.playTo(3_000, "/vast/firstQuartile")
        controller.presentDialog("""{"title":"No message","buttons":[{"name":"OK","text":"ok()"}]}""")
        controller.presentDialog("""{"message":"No buttons","buttons":[]}""")
        AdHost.waitUntil { true }
        // A dialog with no message, or one with no buttons, is expected not to show.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        val buttons = listOf("Yes", "No", "Later", "Never").joinToString(",") { """{"name":"$it","text":"on$it()"}""" }
        controller.presentDialog("""{"title":"Leave?","message":"Your reward is not earned yet.","buttons":[$buttons]}""")
        AdHost.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The dialog is non-cancelable, so back presses and outside touches do not cancel it; the
        // third button becomes the neutral one.
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text)
        assertFalse(host.videoView.isPlaying)
        host.received("/vast/pause")

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Steps the main looper one task at a time, up to 20 tasks, until the web view runs the
        // clicked button's script.
        assertTrue((1..20).any {
            shadowOf(Looper.getMainLooper()).runOneTask()
            shadowOf(controller.webView).lastLoadedUrl == "javascript:onNo()"
        })
        // Dismissing the dialog resumes the video and sends the VAST resume ping.
        AdHost.waitUntil { host.videoView.isPlaying }
        host.received("/vast/resume")

        controller.presentDialog("""{"message":"Sure?","buttons":[{"name":"Stay","text":"onStay()"}]}""")
        AdHost.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Stay", (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).text)
    }

    @Test
    fun javaScriptEngineRunsScriptsAndReportsErrors() = runBlocking {
        host.launch(host.vastAd())
        val engine = host.activity.jsEngine
        val errors = mutableListOf<String>()
        val listener = object : JavaScriptErrorListener {
            override fun onJavaScriptError(error: String) {
                errors += error
            }
        }
        engine.addErrorListener(listener)
        // Numbers come back as Double, so 1 + 2 gives 3.0.
        assertEquals(3.0, engine.evaluate("1 + 2"))
        assertEquals("ab", engine.evaluateSuspend("'a' + 'b'"))
        engine.executeSuspend("var counter = 41")
        assertTrue(engine.loadSharedCode("function twice(x) { return 2 * x }"))
        // The shared code and the earlier variable persist: twice(41 + 1) = 84.0.
        assertEquals(84.0, engine.evaluate("twice(counter + 1)"))
        engine.exposeObject(Greeter(), "greeter")
        assertEquals("hello ad", engine.evaluate("greeter.greet('ad')"))

        // Four failures follow: the syntax error in shared code returns false, and each missing()
        // call returns null. Each of the four is reported to the listener.
        assertFalse(engine.loadSharedCode("function ("))
        assertNull(engine.evaluate("missing()"))
        assertNull(engine.evaluateSuspend("missing()"))
        engine.executeSuspend("missing()")
        assertEquals(4, errors.size)
        engine.removeErrorListener(listener)
        // After the listener is removed, the error still yields null but is no longer reported.
        assertNull(engine.evaluate("missing()"))
        assertEquals(4, errors.size)

        engine.close()
        // A closed engine returns null even for valid code.
        assertNull(engine.evaluate("1 + 2"))
    }

    class Greeter {
        fun greet(name: String) = "hello $name"
    }
}
