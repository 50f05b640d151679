/*
 * Uploads a caller-supplied stream to the configured S3 bucket. run splits the path into a
 * directory and a file name, then passes both, with the stream wrapped in an S3FO, to
 * S3.putFileObject. A returned path becomes a PutResponse; when no path comes back, it throws an
 * exception carrying errMsg. runThis receives the whole body together with that message.
 */
package com.alvator.aws.s3

import java.io._

import scala.concurrent._

import akka.util._

import com.alvator.arch._
import com.alvator.aws.api.S3API._

object PutFile {
  def apply()(implicit s3: S3) = new PutFile()
}

class PutFile()(implicit val s3: S3)
  extends LoggingHelper2 with Run
{
  implicit val timeout: Timeout = s3.config.timeout
  import s3._

  def run( path: String,
           is: InputStream,
           enableURLAccess: Boolean = false )
         ( implicit exeCxt: ExecutionContext ): Future[S3Response] = {
    val errMsg = s"Unable to put file object, $path, in ${config.bucket}, $path."
    runThis( {
               // the last path segment is the file name, the rest is the directory
               val values = path.split( "/" )
               // For "docs/a.txt" the file name is "a.txt" and dir is "docs"; None occurs only for
               // an all-slash path such as "/", which splits to an empty array.
               values.reverse.toList.headOption match {
                 case Some( filename ) => {
                   val fo = new S3FO( filename, is )
                   val dir = values.dropRight( 1 ).mkString( "/" )
                   S3.putFileObject( s3Client(), config.bucket, dir, filename, fo, enableURLAccess ) match {
                     case Some( path ) => {
                       PutResponse( path )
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
