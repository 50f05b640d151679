/*
 * Reads one object from the configured bucket fully into memory and returns it, with a file name
 * taken from its key, as an S3FO inside a GetFileResponse. The download and copy run inside
 * runThis along with an error message.
 */
package com.alvator.aws.s3

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}

import com.amazonaws.services.s3.model._
import com.alvator.arch._
import com.alvator.aws.api.S3API._

import scala.concurrent.{ExecutionContext, Future}
import _root_.akka.util.Timeout

class GetFile(
  implicit val s3: S3)
  extends LoggingHelper2 with Run {

  import s3._

  implicit val timeout: Timeout = config.timeout

  def run(path: String)
    (implicit exeCxt: ExecutionContext): Future[S3Response] = {

    val errorMsg = s"Unable to get file object $path from ${config.bucket}"
    runThis({
      // The name is the last segment after a slash, so "docs/a/report.pdf" gives "report.pdf".
      // split drops trailing empty strings, so only all-slash paths such as "/" leave nothing and
      // throw.
      val filename =
        (path.split("/").reverse.toList.headOption match {
          case Some(filename) => filename
          case None => throw new Exception(errorMsg)
        })
      val s3obj = s3Client.getObject(new GetObjectRequest(config.bucket, path))

      ARM.run { implicit arm =>
        val is = arm.manage(s3obj.getObjectContent)
        val bos = arm.manage(new ByteArrayOutputStream)

        // Copying the content into a byte array lets the S3FO hold a stream that no longer depends
        // on the managed S3 stream.
        is copyTo bos

        val fo = S3FO(filename, new ByteArrayInputStream(bos.toByteArray))
        GetFileResponse(fo)
      }

    }, errorMsg)
  }

}

object GetFile {
  def apply()(implicit s3: S3): GetFile = new GetFile
}
