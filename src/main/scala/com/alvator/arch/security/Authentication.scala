package com.alvator.arch.security

import com.alvator.arch.Credentials

import scala.util.DynamicVariable

object Authentication {
  private val current = new DynamicVariable[Credentials](null)

  /** Runs the block with these credentials as the current ones. */
  def withCredentials[A](credentials: Credentials, block: => A): A = current.withValue(credentials)(block)
}
