/*
 * Reads a UTF-8 resource under META-INF/text/ into a mutable map of key = value lines, skipping
 * blank lines and # comments once leading spaces are removed.
 */
package dalririx.core

import scala.collection.mutable

object MapFileParser {
  def loadResFile(filename: String): mutable.Map[String, String] = {
    var lastKey = ""
    val result = mutable.Map[String, String]()
    val textStream = getClass().getClassLoader.getResourceAsStream("META-INF/text/" + filename)

    val source = scala.io.Source.fromInputStream(textStream)(scala.io.Codec.UTF8)
    try source.getLines.foreach(origline => {
      val line = origline.dropWhile(_ == ' ')
      if (line.length > 0 && line(0) != '#') {
        // A line starting with + continues the previous key; otherwise spaces are removed from the
        // key, so a b = x gives key ab.
        val (key, rawValue) = if (line(0) == '+' && lastKey != "")
          ((lastKey, line.dropWhile(_ != '"')))
        else
          ((line.takeWhile(_ != '=').filter (_ != ' '),
            line.dropWhile(_ != '=').drop(1).dropWhile(_ == ' ')))

        var value = rawValue
        lastKey = key

        // A quoted value keeps only the text up to the next quote, with literal \n and \t turned
        // into newline and tab.
        if (value.length > 0) if (value(0) == '"') {
          value = value.drop(1).takeWhile(_ != '"')
          while (value.contains("\\n")) {
            val index = value.indexOf("\\n")
            value = value.take(index) + '\n' + value.drop(index + 2)
          }
          while (value.contains("\\t")) {
            val index = value.indexOf("\\t")
            value = value.take(index) + '\t' + value.drop(index + 2)
          }
        }
        // Repeated keys and + lines append to the existing value.
        if (result.contains(key)) result(key) = result(key) + value else result += ((key, value))
      }
    }) finally source.close()
    result
  }
}
