/*
 * Uploads a stream to S3 and answers with a presigned URL for the stored object. run waits for
 * PutFile to finish the upload, then signs the key it returns using a client built for this one
 * call with the chosen protocol. onError wraps the work so that an exception thrown while building
 * the future becomes an ErrorResponse.
 */
package com.alvator.aws.s3

import java.io._

import akka.util.Timeout
import com.amazonaws.ClientConfiguration
import com.amazonaws.services.s3.AmazonS3Client
import com.alvator.arch.LoggingHelper2
import com.alvator.aws.api.S3API.{ErrorResponse, GetPresignedURLResponse, PutResponse, S3Response}

import scala.concurrent.{ExecutionContext, Future}

object SendFile {
    def apply()(implicit s3: S3) = new SendFile
}

class SendFile(implicit val s3: S3) extends LoggingHelper2 {
  implicit val timeout: Timeout = s3.config.timeout

  def run(path: String, is: InputStream, expiry: Long, isSecure: Boolean = false)(implicit exeCxt: ExecutionContext): Future[S3Response] = {

    val values = path.split("/")
    val errorMsg =  s"Unable to put sent file in ${s3.config.bucket}, $path."

    onError(() => {
      // A path made only of slashes splits into no elements and falls through to the final case.
      values.reverse.toList.headOption match {
        case Some(file) =>
          for {
            r <- new PutFile().run(path, is, enableURLAccess = true)
          } yield r match {
            case PutResponse(p, _) =>
                val bucket = s3.config.bucket

                val clientConf = new ClientConfiguration()
                clientConf.setProtocol(S3.httpProtocol(isSecure))

                // The client is shut down right after signing, even when signing throws.
                val s3Client: AmazonS3Client = s3.s3Client(Some(clientConf))

                (try S3.getPresignedUrl(bucket, p, expiry)(s3Client) finally s3Client.shutdown()) match {
                  case Some(urlStr) =>
                    // The response carries the caller's path, not the key returned by the upload.
                    GetPresignedURLResponse(urlStr, bucket, path)

                  case _ => throw new Exception(s"Unable to retreive file.")
                }

            case _ =>
              throw new Exception()
          }

        case _ =>
          throw new Exception()
      }
    }, errorMsg)

  }

  /**
   * Only exceptions raised synchronously by fn are caught here; they are logged and replaced by an
   * already-failed-free future holding ErrorResponse(errMsg).
   */
  def onError(fn: () => Future[S3Response], errMsg: String)(implicit exeCxt: ExecutionContext): Future[S3Response] = {
    try {
      fn()
    } catch {
      case ex: Exception =>
        log.error(s"$errMsg, error: ${ex.getMessage}")
        Future { ErrorResponse(errMsg) }
    }
  }
}
