/*
 * Defines the messages for talking to an S3 service. Request case classes carry an S3Config plus
 * path and file details, and most of them extend Replyable typed to S3Response, so their replies
 * are one of the S3Response cases below. Every response case class takes a timestamp that defaults
 * to System.currentTimeMillis. S3Config also turns its millisecond timeout into an akka Timeout.
 */
package com.alvator.aws.api

import akka.util.Timeout

import java.util.concurrent.TimeUnit

import java.io.InputStream

import com.alvator.arch.Credentials
import com.alvator.ask.Replyable
import com.alvator.v2.repository.FileObject

object S3API {

  /**
   * Each response below fills timestamp from a default read when the case class is constructed,
   * unless the caller passes a value.
   */
  trait S3Response {
    def timestamp: Long
  }

  case class S3Config(bucket: String, accessKey: String, secretKey: String,  
                      httpProtocol: String = "http", expiryInMillseconds: Long = 86400, 
                      timeoutInMillis: Long = 30000) {
    /**
     * A new Timeout is built on each call; with the default timeoutInMillis of 30000, this is a
     * 30-second Timeout.
     */
    def timeout = Timeout(timeoutInMillis, TimeUnit.MILLISECONDS)
  }

  case class SendRequest(credentials: Credentials, s3Config: S3Config, 
                         pathTo: String, name: String, fo: FileObject, 
                         expiry: Long, isSecure: Boolean = false) extends Replyable[S3Response]

  case class GetPresignedURLRequest(s3Config: S3Config, filePath: String, 
                                    expiry: Long, isSecure: Boolean = false) extends Replyable[S3Response]

  case class GetObjectsPresignedURLRequest(s3Config: S3Config, dir: String, 
                                           expiry: Long, isSecure: Boolean = false) extends Replyable[S3Response]

  case class PutRequest(credentials: Credentials, s3Config: S3Config, 
                        pathTo: String, name: String, fo: FileObject, allowAuthenticatedAccess: Boolean = true) extends Replyable[S3Response]

  case class GetRequest(s3Config: S3Config, filePath: String) extends Replyable[S3Response]
  /**
   * Unlike the other requests here, this one does not extend Replyable[S3Response].
   */
  case class DeleteRequest(s3Config: S3Config, filePath: String)

  case class DeleteResponse(filePath: String, timestamp: Long = System.currentTimeMillis) extends S3Response
  case class GetPresignedURLResponse (presignedUrl: String, bucket: String, path: String, 
                                      timestamp: Long = System.currentTimeMillis) extends S3Response
  case class MoveResponse(bucket: String, path: String, timestamp: Long = System.currentTimeMillis) extends S3Response
  case class SendResponse(presignedUrl: String, bucket: String, path: String, 
                          timestamp: Long = System.currentTimeMillis) extends S3Response
  case class PutResponse(path: String, timestamp: Long = System.currentTimeMillis) extends S3Response
  case class PutObjectResponse(path: String, timestamp: Long = System.currentTimeMillis) extends S3Response
  case class GetResponse(in: InputStream, timestamp: Long = System.currentTimeMillis) extends S3Response
  /**
   * Generic over T, so the sender chooses the payload type; a pattern match on this class cannot
   * check T at runtime because of erasure.
   */
  case class GetObjectResponse[T](t: T, timestamp: Long = System.currentTimeMillis) extends S3Response
  case class GetFileResponse(fo: FileObject, timestamp: Long = System.currentTimeMillis) extends S3Response
  case class GetFilePathsResponse(bucket: String, names: List[String], timestamp: Long = System.currentTimeMillis) extends S3Response
  /**
   * Holds one S3URLResult per object, each pairing a name and path with its URL.
   */
  case class GetObjectsPresignedURLResponse(s3Results: List[S3URLResult], timestamp: Long = System.currentTimeMillis) extends S3Response
  case class ErrorResponse(message: String, timestamp: Long = System.currentTimeMillis) extends S3Response

  case class S3URLResult(name: String, path: String, url: String)
}
