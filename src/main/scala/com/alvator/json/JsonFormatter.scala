package com.alvator.json

import org.json4s.{DefaultFormats, Extraction}
import org.json4s.native.JsonMethods.{compact, render}

object JsonFormatter {
  /** The object as JSON, which JsonParser.parse(...).extract reads back. */
  def build(obj: Any): String = compact(render(Extraction.decompose(obj)(DefaultFormats)))
}
