/*
 * Tests two startup paths. Game data that fails to load must leave AppState in its failed status,
 * carrying the same message. A second launch of the program must exit with status 0 after asking
 * the first instance to come to the front. The single-instance test points java.io.tmpdir at a
 * fresh directory so the lock file lands there, then starts a real second JVM on the same class
 * path.
 */
package ixlavik

import eve.data.EveData
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

class StartupTest {
    @Test
    fun gameDataThatCannotLoadEndsInTheFailedStatusWithItsMessage() = runBlocking {
        // A real load of malformed input supplies the exception, so the message checked is one
        // that loading actually produces.
        val error = assertFails { EveData.load("{".byteInputStream()) }
        val appState = AppState(AppState.Status.Initializing("Initializing"))
        appState.initializeApp(CompletableDeferred<EveData>().apply { completeExceptionally(error) })
        assertEquals(error.message, assertIs<AppState.Status.Failed>(appState.status).message)
    }

    @Test
    fun aSecondLaunchExitsAndBringsTheFirstToFront() {
        val dir = createTempDirectory("single-instance").toFile()
        val tmpDir = System.getProperty("java.io.tmpdir")
        // The temp directory is swapped only around the first-instance call and is then restored,
        // so the lock is created in dir.
        System.setProperty("java.io.tmpdir", dir.path)
        try {
            assertTrue(SingleAppInstanceManager.ensureFirstAppInstance("Ixlavik"))
        } finally {
            System.setProperty("java.io.tmpdir", tmpDir)
        }
        val broughtToFront = CountDownLatch(1)
        SingleAppInstanceManager.setBringToFrontCallback { broughtToFront.countDown() }
        val lockFile = File(dir, "Ixlavik.lock")
        // Eight bytes in the lock file are taken as the sign that the port is complete; this loop
        // has no deadline.
        while (lockFile.length() < 8) Thread.sleep(10) // the port is written by another thread

        // The child JVM gets the same temp and home directories, so it finds the first instance's
        // lock. It runs headless, and its output goes to out.txt.
        val secondLaunch = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-Djava.io.tmpdir=${dir.path}", "-Duser.home=${dir.path}", "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), "ixlavik.MainKt",
        ).redirectErrorStream(true).redirectOutput(File(dir, "out.txt")).start()
        // A child still running after 60 seconds is killed and awaited, so that exitValue below
        // can be read.
        if (!secondLaunch.waitFor(60, TimeUnit.SECONDS)) secondLaunch.destroyForcibly().waitFor()
        // The child's output is used as the failure message, so a non-zero exit shows what the
        // child printed.
        assertEquals(0, secondLaunch.exitValue(), File(dir, "out.txt").readText())
        // The callback runs in this process when the second launch contacts the first instance.
        assertTrue(broughtToFront.await(10, TimeUnit.SECONDS))
    }
}
