/*
 * Moves an S3 object by copying it to a target key, optionally in another bucket, and then
 * deleting the source. Both calls share one client and run through runThis with a common error
 * message.
 */
package com.alvator.aws.s3

import akka.util.Timeout
import com.amazonaws.services.s3.model.{CopyObjectRequest, DeleteObjectRequest}
import com.alvator.arch.LoggingHelper2
import com.alvator.aws.api.S3API.{S3Response, MoveResponse}
import scala.concurrent._

/**
  * Copy S3 file to another location then delete the original file
  *
  *
  */
class MoveFile(implicit val s3: S3) extends LoggingHelper2 with Run  {

  implicit val timeout: Timeout = s3.config.timeout

  def run(path: String, targetPath: String, targetBucket: Option[String] = None)
    (implicit exeCxt: ExecutionContext): Future[S3Response] = {

    val bucket = s3.config.bucket
    // Without targetBucket the move stays in the configured bucket, e.g. a/x to b/x.
    val newBucket = targetBucket.getOrElse(bucket)
    val  errMsg = s"Error on moving $bucket/$path to $newBucket/$targetPath"

    runThis (
      {
        val client = s3.s3Client()
        val copyRequest = new CopyObjectRequest(bucket, path, newBucket, targetPath)
        // The copy comes first. If it throws, the delete is never reached and the original stays.
        // If the delete fails afterwards, the object exists at both locations.
        client.copyObject(copyRequest)
        val deleteRequest = new DeleteObjectRequest(bucket, path)
        client.deleteObject(deleteRequest)
        log.debug(s"Moved $bucket/$path to $newBucket/$targetPath.")
        MoveResponse(newBucket, targetPath)
      }, errMsg
    )
  }
}

/**
  * Helper object to create MoveFile service
  *
  */
object MoveFile {
  def apply()(implicit s3: S3) =
    new MoveFile()
}
