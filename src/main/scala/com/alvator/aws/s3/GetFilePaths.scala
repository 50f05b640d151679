/*
 * Lists the object keys under a folder-like prefix in the configured bucket and returns them with
 * the bucket name in a GetFilePathsResponse. S3.allSummaries expands the first listing into
 * summaries, and keys ending in "/" are dropped.
 */
package com.alvator.aws.s3

import com.amazonaws.services.s3.model._
import com.alvator.arch.LoggingHelper2
import com.alvator.aws.api.S3API._
import scala.collection.JavaConversions._

import scala.concurrent.{ExecutionContext, Future}
import _root_.akka.util.Timeout

class GetFilePaths(
  // configuration
  implicit val s3: S3)
  extends LoggingHelper2 with Run {

  import s3._

  implicit val timeout: Timeout = config.timeout

  // --- main methods ---
  def run(rootPath: String)(implicit exeCxt: ExecutionContext): Future[S3Response] = {
    // Forcing a trailing slash stops "logs" from also matching keys such as "logs2/x": "logs"
    // becomes "logs/".
    val newPath = if (rootPath.endsWith("/")) rootPath else (rootPath + "/")
    val bucket = config.bucket
    val errMsg = s"Unable to get files on $newPath from $bucket"

    runThis({
      val objectListing = s3Client.listObjects(new ListObjectsRequest().withBucketName(bucket).withPrefix(newPath))
      val list = S3.allSummaries(s3Client, objectListing).map(summary =>
        summary.getKey)
      // This filter removes folder-marker keys such as "logs/sub/", leaving only file keys.
      GetFilePathsResponse(bucket, list.toList.filter(key => !key.endsWith("/")))
    }, errMsg)
  }
}

object GetFilePaths {
  def apply()(implicit s3: S3): GetFilePaths = new GetFilePaths
}
