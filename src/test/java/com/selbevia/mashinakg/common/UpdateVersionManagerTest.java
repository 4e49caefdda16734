/*
 * Checks that needHardUpdateAsync answers false when the remote config cannot be reached under
 * Robolectric. The callback may run on another thread, so the answer is held in an AtomicReference
 * and awaited.
 */
package com.selbevia.mashinakg.common;

import static org.junit.Assert.assertEquals;

import com.selbevia.mashinakg.AppTestRunner;
import com.selbevia.mashinakg.Await;
import com.selbevia.mashinakg.Shell;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.atomic.AtomicReference;

/** The forced-update check of the main process. */
@RunWith(AppTestRunner.class)
public class UpdateVersionManagerTest {

    @Test
    public void withoutAReachableRemoteConfigNoUpdateIsForced() {
        SharedData app = Shell.app();
        AtomicReference<Boolean> answer = new AtomicReference<>();
        app.updateVersionManager.needHardUpdateAsync(needed -> {
            answer.set(needed);
            // The callback is a Kotlin function type, so it must return kotlin.Unit.
            return kotlin.Unit.INSTANCE;
        });
        Await.until("the answer", () -> answer.get() != null);
        // A null answer would mean no reply; only an explicit false passes.
        assertEquals(false, answer.get());
    }
}
