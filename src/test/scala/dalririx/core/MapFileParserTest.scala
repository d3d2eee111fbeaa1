/*
 * Loads a test resource and checks the parsed keys: quoted values decode tab and newline escapes,
 * continuations join with a newline, and repeated keys concatenate.
 */
package dalririx.core

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MapFileParserTest {

  @Test def commentsQuotesContinuationsAndRepeatedKeys(): Unit = {
    val map = MapFileParser.loadResFile("maptest.txt")
    assertEquals(Set("KEYONE", "QUOTED", "MULTI", "REPEATED"), map.keySet.toSet)
    assertEquals("plain value", map("KEYONE"))
    assertEquals("tab\there\nnext", map("QUOTED"))
    assertEquals("first\nsecond", map("MULTI"))
    assertEquals("ab", map("REPEATED"))
  }
}
