/*
 * Runs each Future-based service on Fixture's implicit S3 and awaits it with Fixture.await. The
 * tests check the response by type and fields, then check the bytes in S3Stub.objects or content
 * fetched through a presigned URL. Responses that carry a timestamp are compared whole after copy
 * sets it to 0.
 */
package com.alvator.aws.s3

import com.alvator.aws.api.S3API._
import com.alvator.aws.s3.Fixture._
import com.amazonaws.http.IdleConnectionReaper
import org.json4s.DefaultFormats
import org.junit.Assert._
import org.junit.Test
import stubs.S3Stub

import scala.concurrent.ExecutionContext.Implicits.global

case class Doc(title: String, pages: Int)

/** The jobs that a caller runs through the services on an implicit S3. */
class ServicesTest {
  @Test def sendFileStoresTheFileAndSignsTheStoredKey(): Unit = {
    // The URL must be signed for the key just stored, and downloading it must give the sent bytes.
    await(SendFile().run("sendfile/a.txt", stream("sent"), System.currentTimeMillis + 3600000)) match {
      case GetPresignedURLResponse(url, "test-bucket", "sendfile/a.txt", _) => assertEquals("sent", download(url))
    }
    assertEquals(Some("sent"), stored("sendfile/a.txt"))
  }

  @Test def pathsOfOnlySlashesAreErrors(): Unit = {
    // For "//" the last segment is empty, as Path("//").name gives "". Each of the three services
    // must answer with an ErrorResponse instead of storing or reading such a key.
    assertTrue(await(SendFile().run("//", stream("x"), System.currentTimeMillis + 3600000)).isInstanceOf[ErrorResponse])
    assertTrue(await(PutFile().run("//", stream("x"))).isInstanceOf[ErrorResponse])
    assertTrue(await(GetFile().run("//")).isInstanceOf[ErrorResponse])
  }

  @Test def putFileStoresTheBytes(): Unit = {
    // The asInstanceOf throws ClassCastException if the service answered with an ErrorResponse,
    // which fails the test.
    assertEquals("putfile/a.txt", await(PutFile().run("putfile/a.txt", stream("put"))).asInstanceOf[PutResponse].path)
    assertEquals(Some("put"), stored("putfile/a.txt"))
  }

  @Test def putObjectStoresJsonThatGetObjectReadsBack(): Unit = {
    // PutObject and GetObject take json4s formats implicitly to write and read the case class.
    implicit val formats: DefaultFormats = DefaultFormats
    val doc = Doc("title", 3)
    assertEquals("object/doc.json", await(PutObject[Doc]().run("object/doc.json", doc)).asInstanceOf[PutObjectResponse].path)
    // The stored form is compact JSON with the fields in declaration order.
    assertEquals(Some("""{"title":"title","pages":3}"""), stored("object/doc.json"))
    assertEquals(doc, await(GetObject[Doc]().run("object/doc.json")).asInstanceOf[GetObjectResponse[Doc]].t)

    // Bytes that are not JSON must give an ErrorResponse, not a failed Future.
    S3Stub.objects(("test-bucket", "object/bad.json")) = "not json".getBytes
    assertTrue(await(GetObject[Doc]().run("object/bad.json")).isInstanceOf[ErrorResponse])
  }

  @Test def getFileNamesTheContentAfterTheLastSegmentOrFailsForAMissingKey(): Unit = {
    S3Stub.objects(("test-bucket", "getfile/a.txt")) = "file".getBytes
    await(GetFile().run("getfile/a.txt")) match {
      case GetFileResponse(fo, _) =>
        // The file object's name is the key's last segment, "a.txt" for "getfile/a.txt".
        assertEquals("a.txt", fo.getName)
        assertEquals("file", new String(fo.getInputStream().readAllBytes()))
    }
    assertTrue(await(GetFile().run("getfile/missing.txt")).isInstanceOf[ErrorResponse])
  }

  @Test def filePathsListNestedKeysWithoutPlaceholdersOrSiblingFolders(): Unit = {
    // "docs/" and "docs/sub/" are empty folder placeholders that must not be listed. "docs2/c.txt"
    // shares the text prefix "docs" but is a sibling folder, so listing "docs" has to treat it as
    // "docs/".
    for (key <- Seq("docs/", "docs/a.txt", "docs/sub/", "docs/sub/b.txt", "docs2/c.txt")) S3Stub.objects(("test-bucket", key)) = Array()
    // Expected paths come in key order, with nested keys included.
    assertEquals(GetFilePathsResponse("test-bucket", List("docs/a.txt", "docs/sub/b.txt"), 0),
      await(GetFilePaths().run("docs")).asInstanceOf[GetFilePathsResponse].copy(timestamp = 0))
    // More keys than one listing page holds
    val keys = (1 to 1001).map(i => f"many/$i%04d.txt")
    // 1001 keys need two listing pages; all of them must come back once.
    for (key <- keys) S3Stub.objects(("test-bucket", key)) = Array()
    assertEquals(1001, await(GetFilePaths().run("many")).asInstanceOf[GetFilePathsResponse].names.distinct.size)
  }

  @Test def presignedURLFollowsIsSecureAndExpiresAtTheGivenInstant(): Unit = {
    S3Stub.objects(("test-bucket", "url/b.txt")) = "signed".getBytes
    val expiry = System.currentTimeMillis + 3600000
    await(GetPresignedURL().run("url/b.txt", expiry)) match {
      case GetPresignedURLResponse(url, "test-bucket", "url/b.txt", _) =>
        assertTrue(url.startsWith("http://test-bucket.s3.amazonaws.com/url/b.txt?"))
        // X-Amz-Expires is the seconds left until expiry, about 3600 less the time elapsed. The
        // delta of 2 accepts 3597 to 3601.
        assertEquals(3599, "X-Amz-Expires=(\\d+)".r.findFirstMatchIn(url).get.group(1).toInt, 2)
        assertEquals("signed", download(url))
    }
    await(GetPresignedURL().run("url/b.txt", expiry, isSecure = true)) match {
      case GetPresignedURLResponse(url, _, _, _) => assertTrue(url.startsWith("https://"))
    }
  }

  @Test def servicesShareTheClientOfTheirS3AndShutDownTheOnesTheyBuild(): Unit = {
    // One job runs before counting, so the S3's lazy shared client is already built and its
    // connection manager is in the baseline.
    await(PutFile().run("pools/a.txt", stream("x")))
    val pools = IdleConnectionReaper.getRegisteredConnectionManagers.size
    val expiry = System.currentTimeMillis + 3600000
    for (job <- Seq(() => SendFile().run("pools/b.txt", stream("x"), expiry), () => GetPresignedURL().run("pools/a.txt", expiry),
        () => GetFile().run("pools/a.txt"), () => GetFilePaths().run("pools"), () => DeleteFile().run("pools/b.txt")))
      await(job())
    // An unchanged count means each job either used the shared client or shut down the client it
    // built.
    assertEquals(pools, IdleConnectionReaper.getRegisteredConnectionManagers.size)
  }

  @Test def moveFileCopiesThenDeletesTheSource(): Unit = {
    S3Stub.objects(("test-bucket", "move/a.txt")) = "moved".getBytes
    // The response names the destination bucket and key. The source must be gone afterwards, as
    // the check below shows.
    assertEquals(MoveResponse("test-bucket", "move/b.txt", 0), await(MoveFile().run("move/a.txt", "move/b.txt")).asInstanceOf[MoveResponse].copy(timestamp = 0))
    // Some("other-bucket") sends the copy to another bucket while the source stays in the config's
    // bucket.
    assertEquals(MoveResponse("other-bucket", "move/c.txt", 0),
      await(MoveFile().run("move/b.txt", "move/c.txt", Some("other-bucket"))).asInstanceOf[MoveResponse].copy(timestamp = 0))
    // Only the last destination keeps the content; both earlier keys in test-bucket are deleted.
    assertEquals(Seq(None, None, Some("moved")), Seq(stored("move/a.txt"), stored("move/b.txt"), stored("move/c.txt", "other-bucket")))
  }

  @Test def deleteFileRemovesTheObject(): Unit = {
    S3Stub.objects(("test-bucket", "deletefile/a.txt")) = "gone".getBytes
    // DeleteResponse echoes the deleted key.
    assertEquals("deletefile/a.txt", await(DeleteFile().run("deletefile/a.txt")).asInstanceOf[DeleteResponse].filePath)
    assertEquals(None, stored("deletefile/a.txt"))
  }

  @Test def putFileObjectJoinsDirAndNameWithOneSlash(): Unit =
    for (dir <- Seq("join/dir", "join/dir/")) {
      // This calls putFileObject directly, without a Future, on the shared client of Fixture's s3.
      // The empty name falls back to the file object's own name "a.txt".
      assertEquals(Some("join/dir/a.txt"), S3.putFileObject(s3.s3Client(), "test-bucket", dir, "", fo("a.txt", "x"), false))
    }
}
