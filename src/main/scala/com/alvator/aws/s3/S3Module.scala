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
  override def receiveReplyable[T]: PartialFunction[Replyable[T], T] = {
    case SendRequest(credentials, s3Config, pathTo, name, fo, expiry, isSecure) => {
      implicit val s3Client = new AmazonS3Client(createAWSCredentials(s3Config), clientConfiguration(isSecure) )
      
      def sendFile() = {
        val pathPresignedUrl: Option[(String, String)] = 
            for {
              // Sent files always get the AuthenticatedRead ACL, whatever the caller asks for.
              p <- putFileObject(s3Config.bucket, pathTo, name, fo, true)
              url <- getPresignedUrl(s3Config.bucket, p, expiry)
            } yield (p, url)
        
        pathPresignedUrl match {
          case Some((p, url)) => SendResponse(url, s3Config.bucket, p)
          case _              => ErrorResponse(s"Unable to send file object ${fo.getName}, to ${s3Config.bucket}, ${pathTo}.")
        }
      }

      Option(credentials) match {
        case Some(_) => {
          log.debug("Use authentication for S3 put request.")
          Authentication.withCredentials(credentials, sendFile())
        }
        case None => sendFile()
      }
    }
    case PutRequest(credentials, s3Config, pathTo, name, fo, enableURLAccess) => {
      def putFile() = {
        implicit val s3Client = new AmazonS3Client( createAWSCredentials(s3Config) )
        putFileObject(s3Config.bucket, pathTo, name, fo, enableURLAccess) match {
          case Some(path) => PutResponse(path)
          case None       => ErrorResponse(s"Unable to put file object, ${fo.getName}, in ${s3Config.bucket}, ${pathTo}.")
        }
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
      }

    }
    case GetPresignedURLRequest( s3Config, path, expiry, isSecure) => {
      val config = new ClientConfiguration()
      config.setProtocol( httpProtocol(isSecure) )
      implicit val s3Client = new AmazonS3Client( createAWSCredentials(s3Config), config )
      
      getPresignedUrl(s3Config.bucket, path, expiry) match {
        case Some(url) => GetPresignedURLResponse(url, s3Config.bucket, path)
        case None => ErrorResponse(s"Unable to get presigned URL, to ${s3Config.bucket}, ${path}.")
      }
    }
    case GetObjectsPresignedURLRequest(s3Config, dir, expiry, isSecure) =>{
      val config = clientConfiguration(isSecure)
      implicit val s3Client = new AmazonS3Client( createAWSCredentials(s3Config), config )

      // Keys whose presigned URL fails are left out instead of failing the whole reply.
      def results = children(s3Config.bucket, dir).flatMap { key =>
        val path = Path(key)
        getPresignedUrl(s3Config.bucket, key, expiry).map(url => S3URLResult(path.name, key, url))
      }

      GetObjectsPresignedURLResponse(results)
    }
  }

  /**
   * Delete sends no reply; a failure is only logged. Other messages are ignored.
   */
  def receiveOther: PartialFunction[Any, Unit] = {
    case DeleteRequest( s3Config, path ) => {
      val credentials = createAWSCredentials(s3Config)
      try {
        val s3Client = new AmazonS3Client(credentials)
        s3Client.deleteObject(new DeleteObjectRequest(s3Config.bucket, path))
      } catch {
        case e: Exception => {
          log.error(s"Unable to delete $path, exception: " + e.getMessage)
        }
      }
    }
    case _ =>
  }

  def clientConfiguration( isSecure: Boolean = false ): ClientConfiguration = {
      val config = new ClientConfiguration()
      config.setProtocol ( httpProtocol(isSecure) )
      config
  }

  def httpProtocol( isSecure: Boolean ): Protocol = if( isSecure ) Protocol.HTTPS else Protocol.HTTP

  def createAWSCredentials( s3Config: S3API.S3Config ) : BasicAWSCredentials = {
    // The secret key is stored encrypted and is decrypted for each request; the access key is used
    // as it is.
    new BasicAWSCredentials(s3Config.accessKey, AmbienceSettings.decrypt(s3Config.secretKey))
  }
  
  def putFileObject(bucket: String, pathTo: String, name: String, fo: FileObject,
    allowAuthenticatedAccess: Boolean 
  )(implicit s3Client: AmazonS3Client ): Option[String] = try {
    // A FileObject that is not data raises AssertionError, an Error that the catch below does not
    // turn into None.
    assert(fo.isData)

    ARM.run { arm =>
      val bos = new ByteArrayOutputStream

      // The inner block closes both streams before toByteArray; closing a ByteArrayOutputStream
      // keeps its bytes readable.
      ARM.run { arm =>
        val in = arm.manage(fo.getInputStream())
        val out = arm.manage(bos)
        in.copyTo(out)
      }

      // The whole file is held in memory, so the exact length can be set in the metadata before
      // the upload starts.
      val bytes = bos.toByteArray
      val in = new ByteArrayInputStream(bytes)
      val metadata = new ObjectMetadata()
      metadata.setContentLength(bytes.length)
      
      // A null or empty name falls back to the file object's own name.
      val fileName = Option(name) match {
        case Some(n) if !n.isEmpty => n
        case _ => fo.getName
      }
      
      val s3ObjectKey =
        // Both "a/b" and "a/b/" with name "x.txt" give key "a/b/x.txt". An empty pathTo gives
        // "/x.txt".
        if (pathTo.endsWith("/")) pathTo + fileName else pathTo + "/" + fileName
      val putRequest = new PutObjectRequest(bucket, s3ObjectKey, in, metadata)

      // Without this flag the object gets no canned ACL.
      if (allowAuthenticatedAccess) putRequest setCannedAcl AuthenticatedRead
      s3Client.putObject(putRequest)

      Some(s3ObjectKey)
    }
  } catch {
    case e: Exception => {
      val message = s"Unable to put file object,  in bucket:${bucket}, pathTo:${pathTo}, filename: ${fo.getName}, message:${e}"
      log.error(message, e)
      None
    }
  }

  def getPresignedUrl(bucket: String, path: String,
    millseconds: Long)(implicit s3Client: AmazonS3Client): Option[String] = {
    try {
      val urlRequest = new GeneratePresignedUrlRequest(bucket, path)
      urlRequest.setMethod(HttpMethod.GET)
      // expiry is an absolute instant in epoch milliseconds, not a duration; for example, now plus
      // 3600000 gives a URL that stops working one hour later.
      urlRequest.setExpiration(new Date(millseconds))
      val url = s3Client.generatePresignedUrl(urlRequest)
      Some(url.toURI().toString())
    } catch {
      case e: Exception => {
        val message = s"Unable to generate presigned url from bucket: ${bucket}, path: ${path}, message:${e}"
        log.error( message, e )
        None
      }
    }
  }

  /**
   * Retrieve all objects in the specified dir item
   */
  protected def children(bucket: String, dir: String, isFile: Boolean = true)(implicit s3Client: AmazonS3Client): List[String] = {
    // dir is a key prefix, so "a/b" also matches keys under "a/bc".
    val listObj = s3Client.listObjects(bucket, dir)
    val objs = listObj.getObjectSummaries().flatMap {
      // Zero-byte objects are dropped only when isFile is false; the default keeps every key under
      // the prefix.
      case x if x.getSize() == 0 && !isFile => None
      case y => Some(y.getKey)
    }
    objs.toList
  }

}
