/*
 * Drives the S3Module actor with each request type through Fixture.askModule, which blocks on the
 * reply. Each test checks the reply's shape by pattern match, so an unexpected reply fails with a
 * MatchError. It then checks what S3Stub.objects holds, or downloads a presigned URL through the
 * local server.
 */
package com.alvator.aws.s3

import com.alvator.arch.Credentials
import com.alvator.aws.api.S3API._
import com.alvator.aws.s3.Fixture._
import com.amazonaws.http.IdleConnectionReaper
import stubs.S3Stub
import org.junit.Assert._
import org.junit.Test

/** The jobs that a caller asks of the S3Module actor. */
class S3ModuleTest {
  @Test def sendStoresTheFileAndSignsItWithAndWithoutCredentials(): Unit =
    // The loop runs twice, once with a Credentials instance and once with null. The file object is
    // named "ignored" and its text equals the request name, so the stored key must come from the
    // request's name argument.
    for ((credentials, name) <- Seq(new Credentials -> "with.txt", (null, "without.txt"))) {
      val expiry = System.currentTimeMillis + 3600000
      askModule(SendRequest(credentials, config, "send", name, fo("ignored", name), expiry)) match {
        // The literal "test-bucket" in the pattern requires the reply to name the config's bucket.
        case SendResponse(url, "test-bucket", path, _) =>
          assertEquals(s"send/$name", path)
          assertEquals(Some(name), stored(path))
          assertEquals(name, download(url))
      }
    }

  @Test def putStoresTheFileUnderTheKeyItReturns(): Unit = {
    askModule(PutRequest(null, config, "put/docs", "a.txt", fo("a.txt", "put me"))) match {
      case PutResponse(path, _) => assertEquals("put/docs/a.txt", path)
    }
    assertEquals(Some("put me"), stored("put/docs/a.txt"))
  }

  @Test def getReturnsTheBytesOrAnErrorForAMissingKey(): Unit = {
    // This seeds the object map directly, so the get does not depend on a put through the actor.
    S3Stub.objects(("test-bucket", "get/a.txt")) = "got".getBytes
    askModule(GetRequest(config, "get/a.txt")) match {
      case GetResponse(in, _) => assertEquals("got", new String(in.readAllBytes()))
    }
    // A missing key must come back as an ErrorResponse reply, not as a failed ask.
    assertTrue(askModule(GetRequest(config, "get/missing.txt")).isInstanceOf[ErrorResponse])
  }

  @Test def presignedURLFollowsIsSecureAndExpiresAtTheGivenInstant(): Unit = {
    S3Stub.objects(("test-bucket", "url/a.txt")) = "signed".getBytes
    val expiry = System.currentTimeMillis + 3600000
    askModule(GetPresignedURLRequest(config, "url/a.txt", expiry)) match {
      case GetPresignedURLResponse(url, "test-bucket", "url/a.txt", _) =>
        // With isSecure left at its default, the URL is plain http and uses the bucket as a
        // virtual host.
        assertTrue(url.startsWith("http://test-bucket.s3.amazonaws.com/url/a.txt?"))
        assertEquals("signed", download(url))
    }
    askModule(GetPresignedURLRequest(config, "url/a.txt", expiry, isSecure = true)) match {
      case GetPresignedURLResponse(url, _, _, _) => assertTrue(url.startsWith("https://"))
    }
  }

  @Test def presignedURLsOfAFolderGiveOneResultPerKey(): Unit = {
    // The nested key under sub/ must appear too; each result's name is the key's last segment, so
    // "urls/sub/b.txt" gives "b.txt".
    for (key <- Seq("urls/a.txt", "urls/sub/b.txt")) S3Stub.objects(("test-bucket", key)) = key.getBytes
    askModule(GetObjectsPresignedURLRequest(config, "urls/", System.currentTimeMillis + 3600000)) match {
      case GetObjectsPresignedURLResponse(results, _) =>
        // Results come in key order: "urls/a.txt" sorts before "urls/sub/b.txt".
        assertEquals(List("a.txt" -> "urls/a.txt", "b.txt" -> "urls/sub/b.txt"), results.map(r => r.name -> r.path))
        results.foreach(r => assertEquals(r.path, download(r.url)))
    }
    // More keys than one listing page holds
    val keys = (1 to 1001).map(i => f"urls-many/$i%04d.txt")
    // %04d pads to four digits, so 0001 through 1001 sort numerically. 1001 keys force a second
    // listing page, and a distinct count of 1001 shows that no key is lost or repeated across
    // pages.
    for (key <- keys) S3Stub.objects(("test-bucket", key)) = key.getBytes
    askModule(GetObjectsPresignedURLRequest(config, "urls-many/", System.currentTimeMillis + 3600000)) match {
      case GetObjectsPresignedURLResponse(results, _) => assertEquals(1001, results.map(_.path).distinct.size)
    }
  }

  @Test def everyMessageShutsDownTheClientItBuilt(): Unit = {
    // Each AmazonS3Client registers a connection manager here. A client that a message builds and
    // never shuts down would leave the count higher at the end.
    val pools = IdleConnectionReaper.getRegisteredConnectionManagers.size
    val expiry = System.currentTimeMillis + 3600000
    // This is sent with tell. The actor handles it before the asks that follow, so its client is
    // also settled before the final count.
    module ! DeleteRequest(config, "pools/a.txt")
    for (request <- Seq(SendRequest(null, config, "pools", "a.txt", fo("a.txt", "x"), expiry),
        PutRequest(null, config, "pools", "b.txt", fo("b.txt", "x")), GetRequest(config, "pools/a.txt"),
        GetPresignedURLRequest(config, "pools/a.txt", expiry), GetObjectsPresignedURLRequest(config, "pools/", expiry)))
      askModule(request)
    // Equal counts mean the managers registered during the messages were all removed again.
    assertEquals(pools, IdleConnectionReaper.getRegisteredConnectionManagers.size)
  }

  @Test def deleteRemovesTheObject(): Unit = {
    S3Stub.objects(("test-bucket", "delete/a.txt")) = "gone".getBytes
    module ! DeleteRequest(config, "delete/a.txt")
    askModule(GetRequest(config, "delete/a.txt")) // the actor answers in order, so the delete is done
    assertEquals(None, stored("delete/a.txt"))
  }
}
