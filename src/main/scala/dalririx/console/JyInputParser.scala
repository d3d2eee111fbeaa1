/*
 * Splits console input into a list of Python-style tokens, for example so that isOpenString can
 * check whether a triple-quoted string is still open. nextToken cuts one token at a time off the
 * mutable value, using the length helpers for strings and numbers; chop repeats this until an
 * empty token marks the end.
 */
package dalririx.console

class JyInputParser(var value: String) {
  
  /**
   * Space runs survive as tokens only where take has not already stripped them, such as at the
   * start or after a newline, so they stand for indentation; a run followed directly by a newline
   * is dropped.
   */
  def chop: List[String] = {
    val tkn = nextToken
    if (tkn.startsWith(" ")) {
      val result = chop
      if (result.nonEmpty && result.head == "\n") result
      else tkn :: result
    } else {
      if (tkn == "") Nil
      else tkn :: chop
    }
  }
  
  def nextToken: String = {
    if (value == "") ""
    else value(0) match {
      case '\n' =>
        value = value.drop(1)
        "\n"
      case '\r' =>
        value = value.drop(1)
        nextToken
      case ' ' =>
        take(value.prefixLength(_ == ' '))
      case '"' | '\'' =>
        val len = if (value.startsWith("\"\"\"") || value.startsWith("'''")) multilineStringTokenLength
                  else stringTokenLength
        take(len)
      case '#' =>
        value = value.dropWhile(_ != '\n')
        nextToken
      // A backslash before a newline joins the lines: the break and the next line's leading
      // whitespace vanish, so no newline or indentation token appears.
      case '\\' if value.startsWith("\\\n") =>
        value = value.drop(2).dropWhile(_.isWhitespace)
        nextToken
      case '\\' if value.startsWith("\\\r\n") =>
        value = value.drop(3).dropWhile(_.isWhitespace)
        nextToken
      case x if x.isDigit => take(numberTokenLength)
      case x if x.isLetter => take(value.prefixLength(_.isLetterOrDigit))
      // An operator followed by '=' stays one token, so "x+=1" yields "x", "+=", "1".
      case x => if (value.length >= 2 && value(1) == '=') take(2) else take(1)
    }
  }

  // Removes the token and any following blanks or tabs from the input
  private def take(len: Int): String = {
    val result = value.take(len)
    value = value.drop(len).dropWhile(x => x == ' ' || x == '\t')
    result
  }
    
  private def stringTokenLength: Int = {
    val strDelim = value(0)
    val len = value.length
    var i = 1
    // A backslash skips the escaped character, so 'a\'b' stops at index 5 and has length 6; an
    // unclosed string takes the rest of the input.
    while (i < len && value(i) != strDelim) {
      if (value(i) != '\\') i += 1
      else i += 2
    }
    if (i < len && value(i) == strDelim) i + 1 else value.length
  }
    
  private def multilineStringTokenLength: Int = {
    val idx = value.indexOf(value.take(3), 3)
    if (idx == -1) value.length else idx + 3
  }
    
  private def numberTokenLength: Int = {
    if (value.startsWith("0x")) {
      value.drop(2).prefixLength(x => x.isDigit || (x >= 'A' && x <= 'F') || (x >= 'a' && x <= 'f')) + 2
    } else {
      val len1 = value.prefixLength(_.isDigit)
      val rest1 = value.drop(len1)
      // A fraction needs a digit after the dot, and an exponent needs a digit or sign after the e,
      // so "3.14e-2" gives 1 + 3 + 3 = 7.
      val len2 = if (rest1.length >= 2 && rest1(0) == '.' && rest1(1).isDigit) rest1.drop(1).prefixLength(_.isDigit) + 1 else 0
      val rest2 = value.drop(len1 + len2)
      val len3 = if (rest2.length >= 2 && rest2(0).toLower == 'e' && (rest2(1).isDigit || rest2(1) == '+' || rest2(1) == '-')) 
        rest2.drop(2).prefixLength(_.isDigit) + 2 else 0
      len1 + len2 + len3
    }
  }
    
}

object JyInputParser {
  
  def chopString(s: String): List[String] = new JyInputParser(s).chop

  def isOpenString(tknList: List[String]): Boolean = {
    if (tknList.isEmpty) false
    else {
      val lst = tknList.last
      if (lst.startsWith("\"\"\"") || lst.startsWith("'''")) {
        // Three quotes alone are an open string; a longer token is closed only when it ends with
        // its own opening triple.
        if (lst.length == 3) true 
        else !lst.endsWith(lst.take(3))
      } else false
    }
  }
  
}
