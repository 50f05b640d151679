/*
 * Fetches one JSON object from the configured S3 bucket and turns it into a value of type T. The
 * companion's apply supplies the Manifest for T. run does the blocking download, UTF-8 decoding
 * and json4s extraction inside a Future. Any Exception is logged and returned as an ErrorResponse
 * value rather than a failed Future.
 */
package com.alvator.aws.s3

import java.io.ByteArrayOutputStream

import akka.util.Timeout
import com.amazonaws.services.s3.model.GetObjectRequest
import com.alvator.arch.{ARM, LoggingHelper2, enrichInputStream}
import com.alvator.aws.api.S3API.{ErrorResponse, GetObjectResponse, S3Response}
import org.json4s.DefaultFormats
import org.json4s.native.JsonParser
import scala.concurrent._

/**
  * AmazonS3Client service helper
  *
  *
  */
class GetObject[T](implicit s3: S3)  extends LoggingHelper2 {

  implicit val timeout: Timeout = s3.config.timeout

  def run(path: String)(implicit exeCxt: ExecutionContext, formats: DefaultFormats, mf: Manifest[T]): Future[S3Response] = {
    val errMsg = s"Unable to get object $path from ${s3.config.bucket}"
    Future {
      try {
        (path.split("/").reverse.toList.headOption) match {
          case Some(_) => {
            log.debug(s"S3 Get Content, ${s3.config.bucket}, $path")

            val s3obj = s3.s3Client().getObject(
              new GetObjectRequest(s3.config.bucket, path)
            )

            ARM.run { arm =>
              val is = arm.manage(s3obj.getObjectContent)
              val bos = arm.manage(new ByteArrayOutputStream())
              is.copyTo(bos)

              val byteArray: Array[Byte] = bos.toByteArray
              val data = new String(byteArray, "UTF-8")
              log.debug(s"Get Object json format: $data, size ${byteArray.length}")
              // Extraction uses the implicit formats and Manifest, so JSON that does not fit T
              // throws here and ends up as an ErrorResponse.
              val obj = JsonParser.parse(data).extract[T]
              GetObjectResponse[T](obj)
            }

          }
          case None => {
            throw new Exception(errMsg)
          }
        }
      } catch {
        case ex: Exception => {
          log.error(s"$errMsg, error: ${ex.getMessage}")
          ErrorResponse(errMsg)
        }
      }
    }
  }
}

object GetObject {
  def apply[T: Manifest]()(implicit s3: S3): GetObject[T] =
    new GetObject()
}
