package com.alvator

import java.io.{InputStream, OutputStream}

import org.apache.commons.logging.{Log, LogFactory}

package object arch {
  implicit class enrichInputStream(in: InputStream) {
    def copyTo(out: OutputStream): Long = in.transferTo(out)
  }
}

package arch {
  /** The caller's credentials, handed on as they are. */
  class Credentials

  trait LoggingHelper2 {
    val log: Log = LogFactory.getLog(getClass)
  }

  /** Closes, in reverse order, what the block managed, also when it throws. */
  class ARM {
    private var managed: List[AutoCloseable] = Nil

    def manage[R <: AutoCloseable](resource: R): R = {
      managed = resource :: managed
      resource
    }
  }

  object ARM {
    def run[A](block: ARM => A): A = {
      val arm = new ARM
      try block(arm) finally arm.managed.foreach(_.close())
    }
  }
}
