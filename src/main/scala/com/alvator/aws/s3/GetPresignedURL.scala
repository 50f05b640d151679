/*
 * Builds a presigned URL for a path in the configured bucket, using a short-lived client whose
 * protocol follows isSecure.
 */
package com.alvator.aws.s3

import akka.util.Timeout
import com.amazonaws.ClientConfiguration
import com.alvator.arch.LoggingHelper2
import com.alvator.aws.api.S3API.{GetPresignedURLResponse, S3Response}
import scala.concurrent._

/**
  * Get a presigned URL for an object in AmazonS3Client
  *
  *
  */
class GetPresignedURL(implicit val s3: S3) extends LoggingHelper2 with Run {

  implicit val timeout: Timeout = s3.config.timeout

  def run(path: String, expiry: Long, isSecure: Boolean = false)
    (implicit exeCxt: ExecutionContext): Future[S3Response] = {

    val bucket = s3.config.bucket
    val clientConf = new ClientConfiguration
    clientConf.setProtocol(S3.httpProtocol(isSecure))
    val s3Client = s3.s3Client(Some(clientConf))
    val errMsg = s"Unable to get presigned url $path from ${s3.config.bucket}"

    runThis(
      (try S3.getPresignedUrl(bucket, path, expiry)(s3Client) finally s3Client.shutdown()) match {
        // The response carries the bucket and path alongside the URL string.
        case Some(urlStr) => GetPresignedURLResponse(urlStr, bucket, path)
        case None => {
          throw new Exception(errMsg)
        }
      }, errMsg)
  }
}

object GetPresignedURL {
  def apply()(implicit s3: S3) = new GetPresignedURL
}
