package com.selbevia.mashinakg

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.loopj.android.http.AsyncHttpClient
import com.selbevia.mashinakg.common.SharedData
import com.selbevia.mashinakg.network.ApiRestClient
import io.socket.thread.EventThread
import kotlinx.coroutines.test.runTest
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * What the test runner (AppTestRunner) does around every test, so that nothing one test leaves running reaches the
 * next one. Robolectric keeps one main looper per sandbox and the app's HTTP clients are static: an answer that came
 * after its test ended would run in the next test's app.
 */
object TestBounds {

    /** The app's two HTTP clients (ApiRestClient's statics) run their requests on a pool that counts them. */
    private class CountedPool : ThreadPoolExecutor(0, Int.MAX_VALUE, 60, TimeUnit.SECONDS, SynchronousQueue()) {
        val inFlight = AtomicInteger()

        override fun execute(command: Runnable) {
            inFlight.incrementAndGet()
            try {
                super.execute {
                    try {
                        command.run()
                    } finally {
                        inFlight.decrementAndGet()
                    }
                }
            } catch (e: RuntimeException) {
                inFlight.decrementAndGet()
                throw e
            }
        }
    }

    private fun pools(): List<CountedPool> = listOf("client", "longClient").map { name ->
        val client = ApiRestClient::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as AsyncHttpClient
        if (client.threadPool !is CountedPool) client.threadPool = CountedPool()
        client.threadPool as CountedPool
    }

    /**
     * Before the test: the requests are counted; a coroutine failure on a host background thread since the last test
     * (kotlinx-coroutines-test collects them once a Compose test ran, and hands them to the next test that runs
     * coroutines under test) is printed here and goes no further.
     */
    @JvmStatic
    fun start() {
        pools()
        try {
            runTest { }
        } catch (e: IllegalStateException) { // kotlinx-coroutines-test's UncaughtExceptionsBeforeTest, internal
            System.err.println("Uncaught on a background thread between tests:")
            e.printStackTrace()
        }
    }

    /**
     * After the test: the app's chat socket is closed, every request still in flight is answered and its answer
     * delivered (at most 30 seconds), and the windows still open are closed.
     */
    @JvmStatic
    fun end() {
        ApplicationProvider.getApplicationContext<SharedData>().socket?.let { socket ->
            socket.disconnect()
            val closed = CountDownLatch(1)
            EventThread.exec { closed.countDown() }
            closed.await(5, TimeUnit.SECONDS)
        }
        settle()
        Session.closeWindows()
        settle()
    }

    private fun settle() {
        val pools = pools()
        val mainLooper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 30000
        while (pools.any { it.inFlight.get() > 0 } || !mainLooper.isIdle) {
            if (System.currentTimeMillis() > end) throw AssertionError("the app's requests were still in flight 30 s after the test")
            mainLooper.idle()
            Thread.sleep(10)
        }
    }
}
