/*
 * Checks that decrypt gives back, unchanged, a secret encrypted by the README's openssl lines
 * under the same AMBIENCE_KEY.
 */
package com.alvator.api

import com.alvator.aws.s3.Fixture
import org.junit.Assert.assertEquals
import org.junit.Test

class AmbienceSettingsTest {
  @Test def decryptTurnsBackWhatTheReadmeEncrypts(): Unit =
    assertEquals("secret-key", AmbienceSettings.decrypt(Fixture.encrypt("secret-key")))
}
