/*
 * Stores a value as a JSON file in the configured S3 bucket, splitting the path the same way
 * PutFile does. The upload stream is built in memory from the serialized value, and success yields
 * a PutObjectResponse.
 */
package com.alvator.aws.s3

import java.io._

import scala.concurrent._

import akka.util._

import com.alvator.arch._
import com.alvator.aws.api.S3API._
import com.alvator.json._

object PutObject {
  def apply[T]()(implicit s3: S3) = new PutObject[T]()
}

class PutObject[T]()(implicit val s3: S3)
  extends LoggingHelper2 with Run
{
  implicit val timeout: Timeout = s3.config.timeout
  import s3._

  def run[T]( path: String,
              obj: T,
              enableURLAccess: Boolean = false)
            ( implicit manifest: Manifest[ T ],
              exeCxt: ExecutionContext ): Future[S3Response] = {
    val errMsg = s"Unable to put file object, $path, in ${config.bucket}, $path."
    runThis( {
               // the last path segment is the file name, the rest is the directory
               val values = path.split( "/" )
               // A path with no directory, e.g. "report.json", gives filename "report.json" and
               // dir "", since dropRight(1) on a one-element array leaves it empty.
               values.reverse.toList.headOption match {
                 case Some( filename ) => {
                   // the object is stored as UTF-8 encoded JSON
                   val json = JsonFormatter.build( obj )
                   // Encoding explicitly as UTF-8 keeps the stored bytes independent of the
                   // platform default charset.
                   val is = new ByteArrayInputStream( json.getBytes( "UTF-8" ) )
                   val fo = new S3FO( filename, is )
                   val dir = values.dropRight( 1 ).mkString( "/" )
                   S3.putFileObject( s3Client(), config.bucket, dir, filename, fo, enableURLAccess ) match {
                     // This path is the one S3.putFileObject returns, shadowing the method's path
                     // parameter.
                     case Some( path ) => {
                       PutObjectResponse( path )
                     }
                     case None => throw new Exception( errMsg )
                   }
                 }
                 case None => throw new Exception( errMsg )
               }
             },
             errMsg )
  }
}
