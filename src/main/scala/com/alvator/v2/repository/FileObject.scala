/*
 * A named piece of content whose bytes come from getInputStream.
 */
package com.alvator.v2.repository

import java.io.InputStream

trait FileObject {
  def getName: String
  def isData: Boolean
  def getInputStream(): InputStream
}
