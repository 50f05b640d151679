package com.alvator.api

import java.util.{Base64, HexFormat}
import javax.crypto.Cipher
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}

object AmbienceSettings {
  /**
   * Turns a stored secret back into plain text. The secret is `<hex IV>:<Base64 cipher text>`, in
   * AES/CBC/PKCS5Padding under the hex AES key that the deployer sets in the environment variable
   * AMBIENCE_KEY (the README shows how to make one).
   */
  def decrypt(secret: String): String = {
    val Array(iv, text) = secret.split(":")
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    val key = new SecretKeySpec(HexFormat.of.parseHex(sys.env("AMBIENCE_KEY")), "AES")
    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(HexFormat.of.parseHex(iv)))
    new String(cipher.doFinal(Base64.getDecoder.decode(text)), "UTF-8")
  }
}
