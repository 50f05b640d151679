package com.alvator.aws.s3

import com.alvator.arch.LoggingHelper2
import com.alvator.aws.api.S3API.{ErrorResponse, S3Response}

import scala.concurrent.{ExecutionContext, Future}

trait Run extends LoggingHelper2 {
  /**
   * Runs the block in a Future; an Exception is logged and becomes ErrorResponse(errMsg).
   */
  def runThis(block: => S3Response, errMsg: String)(implicit exeCxt: ExecutionContext): Future[S3Response] =
    Future {
      try block catch {
        case ex: Exception =>
          log.error(s"$errMsg, error: ${ex.getMessage}")
          ErrorResponse(errMsg)
      }
    }
}
