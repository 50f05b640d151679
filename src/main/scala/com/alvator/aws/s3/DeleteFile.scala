/*
 * Deletes one object by key from the configured bucket, passing the delete call and an error
 * message that names the key and bucket to runThis from Run.
 */
package com.alvator.aws.s3

import com.amazonaws.services.s3.model._
import com.alvator.arch.LoggingHelper2
import com.alvator.aws.api.S3API._

import scala.concurrent.{ExecutionContext, Future}
import _root_.akka.util.Timeout

class DeleteFile(
  // configuration
  implicit val s3: S3)
  extends LoggingHelper2 with Run {

  import s3._

  implicit val timeout: Timeout = config.timeout

  // --- main methods ---
  def run(filePath: String)(implicit exeCxt: ExecutionContext): Future[S3Response] = {
    val errMsg = s"Unable to delete file object $filePath from ${config.bucket}"
    runThis({
      s3Client.deleteObject(new DeleteObjectRequest(config.bucket, filePath))
      // The response echoes the requested path; whatever deleteObject returns is discarded.
      DeleteResponse(filePath)
    }, errMsg)
  }

}

object DeleteFile {
  def apply()(implicit s3: S3): DeleteFile = new DeleteFile
}
