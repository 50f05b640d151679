/*
 * Builds S3 clients from an S3Config and wraps the object calls the services use: uploading a
 * FileObject, reading every page of a listing, and making presigned GET URLs. The S3 class creates
 * its client lazily, with credentials whose secret is decrypted by AmbienceSettings. Uploads
 * buffer the whole stream in memory so the content length is known before the put. Upload and URL
 * failures are logged and returned as None rather than thrown.
 */
package com.alvator.aws.s3

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model._
import com.amazonaws.services.s3.model.CannedAccessControlList._
import com.amazonaws.{ClientConfiguration, HttpMethod, Protocol}
import java.io._
import java.util.Date
import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer

import com.alvator.api.AmbienceSettings
import com.alvator.arch._
import com.alvator.aws.api.S3API
import com.alvator.aws.api.S3API.S3Config
import com.alvator.v2.repository.FileObject

/**
 * The S3 service that the Future-based services take implicitly: one client for its config's bucket,
 * shared by every call.
 */
class S3(val config: S3Config) {
  /**
   * Built on first use, so AMBIENCE_KEY must be set by then; every later s3Client() call shares
   * this one client.
   */
  private lazy val client = s3Client(None)

  def s3Client(): AmazonS3Client = client

  /**
   * Builds a new client on each call; with None, a config protocol of "https" in any case gives
   * HTTPS, anything else HTTP.
   */
  def s3Client(clientConf: Option[ClientConfiguration]): AmazonS3Client = new AmazonS3Client(
    S3.createAWSCredentials(config), clientConf.getOrElse(S3.clientConfiguration(config.httpProtocol.equalsIgnoreCase("https"))))
}

object S3 extends LoggingHelper2 {

  def clientConfiguration( isSecure: Boolean = false ): ClientConfiguration = {
      val config = new ClientConfiguration()
      config.setProtocol ( httpProtocol(isSecure) )
      config
  }

  def httpProtocol( isSecure: Boolean ): Protocol = if( isSecure ) Protocol.HTTPS else Protocol.HTTP

  def createAWSCredentials( s3Config: S3API.S3Config ) : BasicAWSCredentials = {
    // The config keeps the secret key encrypted; decrypt throws if AMBIENCE_KEY is absent or the
    // secret is not "<hex IV>:<Base64>".
    new BasicAWSCredentials(s3Config.accessKey, AmbienceSettings.decrypt(s3Config.secretKey))
  }
  
  def putFileObject(s3Client: AmazonS3Client, bucket: String, pathTo: String, name: String, fo: FileObject,
    allowAuthenticatedAccess: Boolean 
  ): Option[String] = try {
    // A failed assert throws AssertionError, an Error, so the Exception handler below does not
    // catch it.
    assert(fo.isData)

    ARM.run { arm =>
      val bos = new ByteArrayOutputStream

      // The inner run closes both streams before the bytes are read; closing a
      // ByteArrayOutputStream leaves its contents readable.
      ARM.run { arm =>
        val in = arm.manage(fo.getInputStream())
        val out = arm.manage(bos)
        in.copyTo(out)
      }

      val bytes = bos.toByteArray
      val in = new ByteArrayInputStream(bytes)
      val metadata = new ObjectMetadata()
      metadata.setContentLength(bytes.length)
      
      // A null or empty name falls back to the FileObject's own name.
      val fileName = Option(name) match {
        case Some(n) if !n.isEmpty => n
        case _ => fo.getName
      }
      
      val s3ObjectKey =
        // "docs" or "docs/" with "a.txt" both give "docs/a.txt".
        if (pathTo.endsWith("/")) pathTo + fileName else pathTo + "/" + fileName
      val putRequest = new PutObjectRequest(bucket, s3ObjectKey, in, metadata)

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

  /** The summaries of a listing and of the pages after it: S3 lists at most 1000 keys a page. */
  def allSummaries(s3Client: AmazonS3Client, first: ObjectListing): List[S3ObjectSummary] = {
    var listing = first
    val summaries = ListBuffer(listing.getObjectSummaries.asScala: _*)
    // 2500 keys come back as pages of 1000, 1000 and 500, all joined here.
    while (listing.isTruncated) {
      listing = s3Client.listNextBatchOfObjects(listing)
      summaries ++= listing.getObjectSummaries.asScala
    }
    summaries.toList
  }

  def getPresignedUrl(bucket: String, path: String,
    expiry: Long)(implicit s3Client: AmazonS3Client): Option[String] = {
    try {
      val urlRequest = new GeneratePresignedUrlRequest(bucket, path)
      urlRequest.setMethod(HttpMethod.GET)
      // expiry is an absolute time in epoch milliseconds, not a duration.
      urlRequest.setExpiration(new Date(expiry))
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
}

/** A FileObject of S3 content. */
case class S3FO(name: String, inputStream: InputStream) extends FileObject {
  def getName: String = name
  def isData: Boolean = true
  def getInputStream(): InputStream = inputStream
}

/** An S3 key; its name is the last segment. */
case class Path(key: String) {
  /**
   * "a/b/c.txt" gives "c.txt"; a key with no slash is returned whole, since lastIndexOf gives -1.
   */
  def name: String = key.substring(key.lastIndexOf('/') + 1)
}
