/*
 * Handles storage requests as actor messages: it puts, fetches, presigns, lists and deletes
 * objects in a bucket. Each handler builds its own AmazonS3Client from the request's config and
 * shuts it down in a finally block, so no client state is shared between messages. Handlers that
 * answer return a response or ErrorResponse value from receiveReplyable. Delete goes through
 * receiveOther and sends nothing back. Listing and presigning are helpers that take the client
 * implicitly.
 */
package com.alvator.aws.s3

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model._
import java.io._
import java.util.Date
import scala.collection.JavaConversions._

import com.alvator.ask.ReplyingActor

import com.amazonaws.services.s3.model.CannedAccessControlList._
import com.amazonaws.HttpMethod

import com.amazonaws.{ClientConfiguration, Protocol}

import com.alvator.api.AmbienceSettings
import com.alvator.arch._
import com.alvator.arch.security.Authentication
import com.alvator.aws.api.S3API
import com.alvator.aws.api.S3API._
import com.alvator.v2.repository.FileObject
import com.alvator.ask.Replyable

class S3Module extends ReplyingActor with LoggingHelper2 {
  import S3._

  /**
   * Each case's final expression is its result, either a typed response or an ErrorResponse.
   */
  override def receiveReplyable[T]: PartialFunction[Replyable[T], T] = {
    case SendRequest(credentials, s3Config, pathTo, name, fo, expiry, isSecure) => {
      // The client is built outside sendFile, so the finally below shuts it down on both the
      // authenticated and the plain path.
      implicit val s3Client = new AmazonS3Client(createAWSCredentials(s3Config), clientConfiguration(isSecure) )
      
      def sendFile() = {
        // Both steps are Options. If the put gives None, no URL is requested and the whole result
        // is None.
        val pathPresignedUrl: Option[(String, String)] = 
            for {
              // Sent files always get the AuthenticatedRead ACL, whatever the caller asks for.
              p <- putFileObject(s3Client, s3Config.bucket, pathTo, name, fo, true)
              url <- getPresignedUrl(s3Config.bucket, p, expiry)
            } yield (p, url)
        
        // For example, if the put succeeds but presigning gives None, the match falls to the error
        // case.
        pathPresignedUrl match {
          case Some((p, url)) => SendResponse(url, s3Config.bucket, p)
          case _              => ErrorResponse(s"Unable to send file object ${fo.getName}, to ${s3Config.bucket}, ${pathTo}.")
        }
      }

      // Option(credentials) treats null as None, so a null credentials value skips
      // Authentication.withCredentials.
      try Option(credentials) match {
        case Some(_) => {
          log.debug("Use authentication for S3 put request.")
          Authentication.withCredentials(credentials, sendFile())
        }
        case None => sendFile()
      } finally s3Client.shutdown()
    }
    case PutRequest(credentials, s3Config, pathTo, name, fo, enableURLAccess) => {
      def putFile() = {
        // Unlike sendFile, the client is created inside putFile, so when credentials are given it
        // is built within the withCredentials call.
        implicit val s3Client = new AmazonS3Client( createAWSCredentials(s3Config) )
        // The caller's enableURLAccess flag is passed through here, where the send path always
        // passes true.
        try putFileObject(s3Client, s3Config.bucket, pathTo, name, fo, enableURLAccess) match {
          case Some(path) => PutResponse(path)
          case None       => ErrorResponse(s"Unable to put file object, ${fo.getName}, in ${s3Config.bucket}, ${pathTo}.")
        } finally s3Client.shutdown()
      }

      Option(credentials) match {
        case Some(_) =>  {
          log.debug("Use authentication for S3 put request.")
          Authentication.withCredentials(credentials, putFile())
        } 
        case None => putFile()
      }
    }
    case GetRequest(s3Config, path) => {
      implicit val s3Client = new AmazonS3Client( createAWSCredentials(s3Config) )

      // Any exception from the fetch or the copy becomes an ErrorResponse that carries only the
      // bucket and path, not the exception.
      try {
        val s3obj = s3Client.getObject(new GetObjectRequest(s3Config.bucket, path))
        // The S3 content is copied into memory, so the reply no longer depends on the S3 stream,
        // which is closed here.
        ARM.run { arm =>  
          val is = arm.manage(s3obj.getObjectContent())
          val bos = arm.manage(new ByteArrayOutputStream())
          is.copyTo(bos)
          GetResponse(new ByteArrayInputStream(bos.toByteArray))
        }
      } catch {
        case ex: Exception =>  {
          val msg = s"Unable to get file object ${path} from " + s"${s3Config.bucket}"
          log.error( msg )
          ErrorResponse(msg)
        }
      } finally s3Client.shutdown()

    }
    case GetPresignedURLRequest( s3Config, path, expiry, isSecure) => {
      // The protocol is set here through httpProtocol, where the other presigning cases use
      // clientConfiguration.
      val config = new ClientConfiguration()
      config.setProtocol( httpProtocol(isSecure) )
      implicit val s3Client = new AmazonS3Client( createAWSCredentials(s3Config), config )
      
      try getPresignedUrl(s3Config.bucket, path, expiry) match {
        case Some(url) => GetPresignedURLResponse(url, s3Config.bucket, path)
        case None => ErrorResponse(s"Unable to get presigned URL, to ${s3Config.bucket}, ${path}.")
      } finally s3Client.shutdown()
    }
    case GetObjectsPresignedURLRequest(s3Config, dir, expiry, isSecure) =>{
      val config = clientConfiguration(isSecure)
      implicit val s3Client = new AmazonS3Client( createAWSCredentials(s3Config), config )

      // Keys whose presigned URL fails are left out instead of failing the whole reply.
      def results = children(s3Config.bucket, dir).flatMap { key =>
        val path = Path(key)
        getPresignedUrl(s3Config.bucket, key, expiry).map(url => S3URLResult(path.name, key, url))
      }

      try GetObjectsPresignedURLResponse(results) finally s3Client.shutdown()
    }
  }

  /**
   * Delete sends no reply; a failure is only logged. Other messages are ignored.
   */
  def receiveOther: PartialFunction[Any, Unit] = {
    case DeleteRequest( s3Config, path ) => {
      // The credentials are built before the try, so only the client's construction and the delete
      // call are covered by the catch.
      val credentials = createAWSCredentials(s3Config)
      try {
        val s3Client = new AmazonS3Client(credentials)
        try s3Client.deleteObject(new DeleteObjectRequest(s3Config.bucket, path)) finally s3Client.shutdown()
      } catch {
        case e: Exception => {
          log.error(s"Unable to delete $path, exception: " + e.getMessage)
        }
      }
    }
    // This catch-all makes the partial function match any message, so unknown messages are dropped
    // silently.
    case _ =>
  }

  /**
   * Retrieve all objects in the specified dir item
   */
  protected def children(bucket: String, dir: String, isFile: Boolean = true)(implicit s3Client: AmazonS3Client): List[String] = {
    // dir is a key prefix, so "a/b" also matches keys under "a/bc".
    val listObj = s3Client.listObjects(bucket, dir)
    // With the default isFile = true, a zero-byte key such as "a/" is kept, along with every other
    // summary's key.
    val objs = allSummaries(s3Client, listObj).flatMap {
      // Zero-byte objects are dropped only when isFile is false; the default keeps every key under
      // the prefix.
      case x if x.getSize() == 0 && !isFile => None
      case y => Some(y.getKey)
    }
    objs.toList
  }

}
