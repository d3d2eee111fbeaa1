package dalririx.jython

/**
  * Scanner class.<p>
  *
  * Transforms a String parameter into a List of Token's, ie. keywords, symbols, identfiers, etc.
  *
  * @param text the string expression to be scanned.
  */
class JythonScanner(val text:String) {

  /**
   * Zero-based count of line ends passed so far; syntaxError reports it as lineNum + 1.
   */
  private var lineNum = 0                                // Keeps track of distinct lines of multi-line text input.
  private var pos = 0                                    // pos is the position of the next character to be read from the text.
  private val textLen = text.length
  /**
   * Held in a var so addKeyword can prepend words; "print" and "repeat" are scanned as keywords
   * here.
   */
  private var pythonKeywords = List(
  "and", "as", "assert", "break", "class", "continue", "def", "del", "elif", "else",
  "except", "finally", "for", "from", "global", "if", "import", "in", "is",
  "lambda", "None", "nonlocal", "not", "or", "pass", "print", "raise",
  "return", "try", "while", "with", "yield", "repeat")

  private var pythonBuiltins = List(
  "Exception", "False", "True", "abs", "all", "any", "ascii", "bin",
  "bool", "bytearray", "bytes", "callable", "chr", "classmethod", "compile",
  "complex", "copyright", "delattr", "dict", "dir", "divmod", "enumerate", "eval",
  "exec", "exit", "float", "format", "frozenset", "getattr", "globals",
  "hasattr", "hash", "help", "hex", "id", "input", "int", "isinstance",
  "issubclass", "iter", "len", "license", "list", "locals", "map", "max",
  "min", "next", "object", "oct", "open", "ord", "pow", "property",
  "quit", "range", "repr", "reversed", "round", "set", "setattr", "slice",
  "sorted", "staticmethod", "str", "sum", "super", "tuple", "type", "vars",
  "zip", "inputInt", "inputFloat", "inputString", "msgDlg", "askYesNo", "enum")

  /**
    * Checks if end of input has been reached.
    *
    * @return true if end reached
    */
  def isEof = pos >= textLen


  /**
    * Reads the next token from the input text.
    *
    * @return the next token; null if end of text has been reached
    */
  def nextToken():JythonToken =
    if (pos < textLen) {
      text(pos) match {
        case '\r' | '\n' => consumeLine()
        // A space at the very start of the text is read as indentation. Elsewhere spaces produce
        // no token, and the token after them is returned instead.
        case ' ' =>         if (pos == 0) consumeIndentation() else consumeWhitespace()
        case '\"' | '\'' => consumeString()
        case '#' =>         consumeComment()
        case '_' =>         consumeIdentifier()
        case '@' =>         consumeIdentifier()
        // The caller checks that a second character exists, so consumeHexNumber can always take
        // two characters.
        case '0' =>         if (pos + 1 < textLen && text(pos + 1).toLower == 'x') consumeHexNumber() else consumeNumber()
        case '1' | '2' | '3' | '4' | '5' | '6' | '7' | '8' | '9' =>         consumeNumber()
        case '\\' =>        consumeHiddenLineEnd()
        case c =>           if (c.isLetter) consumeIdentifier() else consumeSymbol()
      }
    } else null

  def posToLine(index:Int):Int = text.take(index).count(_ == '\n') + 1

  private def syntaxError(msg:String):JythonToken = {
    // Always throws, so callers may use the call where a token value is expected.
    throw new TJParserException(lineNum+1, msg)
  }

  /**
    * Scans an end of line marker.
    *
    * @return an indentation token for the following line, if any.
    */
  private def consumeLine():JythonToken =
    if (text(pos) == '\n' || text(pos) == '\r') {
      lineNum += 1
      // "\r\n" is consumed as one line end, so lineNum rises only once.
      if (text(pos) == '\r' && pos+1 < textLen && text(pos + 1) == '\n') pos+=2 else pos+=1
      consumeIndentation()
    } else null

  /**
    * Scans an indentation token, ie. leading whitespace from the beginning of a line.
    * Empty lines are skipped.
    * Comment lines are scanned for comments.
    *
    * @return an indentation token for the following text, if any
    */
  private def consumeIndentation():JythonToken = {
    val startPos = pos
    // Only spaces count toward indentation width. Blank and comment-only lines produce no indent
    // token and pass on to the next line.
    while (pos < textLen && text(pos) == ' ') pos+=1
    if (pos < textLen && text(pos) == '#')
      consumeComment()
    else if (pos < textLen && (text(pos) == '\n' || text(pos) == '\r')) {
      consumeLine()
    }
    else new JTokenIndent(startPos, pos - startPos)
  }


  /**
    * Scans a comment up to the end of the current line.
    *
    * @return an indentation token for the following line, if any.
    */
  private def consumeComment():JythonToken =
    if (text(pos) == '#') {
      pos+=1
      while (pos < textLen && (text(pos) != '\n' || text(pos) == '\r')) pos+=1
      if (pos < textLen) consumeLine()
      else null
    } else null


  /**
    * Skips a single space within a line and scans the next token.
    * Additional spaces might get skipped as well.
    *
    * @return the next token after the space
    */
  private def consumeWhitespace():JythonToken = {
    while (pos < textLen && (text(pos) == ' ' || text(pos) == '\t')) pos+=1
    nextToken()
  }


  /**
    * Scans the end of a line that is continued on the next line.
    * Skips the backslash, end of line marker and indentation spaces of the next line.
    *
    * @return the next token after the line break and indentation spaces
    */
  private def consumeHiddenLineEnd():JythonToken = {
      // A backslash counts as a line continuation only when '\n' follows it directly. Any other
      // backslash becomes a one-character symbol.
      if (pos + 1 < textLen && text(pos) == '\\' && text(pos + 1) == '\n') {
      pos+=2
      lineNum += 1
      while (pos < textLen && text(pos) == ' ') pos+=1
      nextToken()
    } else
    consumeSymbol()
  }




  /**
    * Scans a number.
    *
    *	A number has an integer part, consisting of one or more digits,
    *	may contain a decimal point with fractional part,
    *	and may contain an exponent part starting with e or E, followed by "+" or "-" and an integer
    *
    * @return the number token, or null if the current position does not start a number
    */
  private def consumeNumber():JythonToken =
    if (text(pos).isDigit) {
      val startPos = pos
      while (pos < textLen && text(pos).isDigit) pos+=1
      // A '.' is taken only when a digit follows it, so in "1.x" the '.' is left to be scanned as
      // a symbol.
      if (pos+1 < textLen && text(pos) == '.' && text(pos+1).isDigit) {
        pos+=1
        while (pos < textLen && text(pos).isDigit) pos+=1
      }
      // An exponent needs a digit or sign after 'e'. In "2e" the 'e' is left for the identifier
      // scanner.
      if (pos+1 < textLen && text(pos).toLower == 'e' && (text(pos+1).isDigit || text(pos+1) == '+' || text(pos+1) == '-')) {
        pos+=1
        if (text(pos) == '+' || text(pos) == '-') pos+=1
        while (pos < textLen && text(pos).isDigit) pos+=1
      }
      try {
        val result = new JTokenNumber(startPos, text.substring(startPos, pos).toDouble)
        // A trailing 'j' is consumed, but the token keeps only the numeric value before it.
        if (pos < textLen && text(pos).toLower == 'j') pos+=1
        result
      } catch { case e:Throwable => syntaxError("invalid number") }
    } else null

  private def consumeHexNumber(): JythonToken =
    if (text.substring(pos, pos + 2).toLowerCase == "0x") {
      val startPos = pos
      pos += 2
      @annotation.tailrec
      def readDigit(value: Int): Int = {
        // Hex digits are accumulated as an Int, e.g. "0x1F" gives 1 * 16 + 15 = 31. "0x" with no
        // digits gives 0.
        if (pos >= textLen) value else {
          val c = text(pos)
          val x:Int = if (c >= '0' && c <= '9') c - '0' else
            if (c >= 'A' && c <= 'F') c - 'A' + 10 else
              if (c >= 'a' && c <= 'f') c - 'a' + 10 else
                -1
          if (x < 0) value
          else {
            pos += 1
            readDigit(value * 16 + x)
          }
        }
      }
      JTokenNumber(startPos, readDigit(0))
    } else {
      println(text.substring(pos,pos+2))
      null
    }



  /**
    * Scans a symbol, ie. operator, parenthesis, comma, simicolon, etc.
    *
    * @return the symbol token
    */
  private def consumeSymbol():JythonToken = {
    val symbolLen = text(pos) match {
      case '=' =>
        if (pos+1 < textLen && text(pos+1) == '=') 2 else 1
      case '.' | ',' | ':' | ';' => 1
      case '<' | '>' | '!' =>
        if (pos+1 < textLen && text(pos+1) == '=') 2 else 1
      case '+' | '-' | '%' =>
        if (pos+1 < textLen && text(pos+1) == '=') 2 else 1
      case '*' | '/' =>
        // "**", "//", "*=" and "/=" are two-character symbols. "**=" is scanned as "**" followed
        // by "=".
        if (pos+1 < textLen && (text(pos) == text(pos+1) || text(pos+1) == '=')) 2 else 1
      case '(' | ')' | '{' | '}' | '[' | ']' => 1
      case _ => 1
    }
    pos += symbolLen
    JTokenSymbol(pos-symbolLen, text.substring(pos-symbolLen, pos))
  }


  /**
    * Scans an identifier, ie. a continuous sequence of letters, digits, underscores
    *	starting with a letter or underscore. Certain identifier words like "if" or "while"
    * are recognized as keywords.
    *
    * @return the identifier token, or null for non-identifier input
    */
  def consumeIdentifier():JythonToken =
    if (text(pos).isLetter || text(pos) == '_' || text(pos) == '@') {
      val startPos = pos
      // '@' is allowed only as the first character and is kept in the word, e.g. "@name".
      if (text(pos) == '@') pos += 1
      while (pos < textLen && (text(pos).isLetterOrDigit || text(pos) == '_')) pos += 1
      val word = text.substring(startPos, pos)
      // Keywords are checked before builtins, so a word in both lists is a keyword.
      if (isKeyword(word)) JTokenKeyword(startPos, word)
      else if (isBuiltin(word)) JTokenBuiltin(startPos, word)
      else JTokenIdentifier(startPos, word)
    } else null


  /**
    * Scans a single or triple quoted string.
    *
    * @return the string token
    */
  private def consumeString():JythonToken = {
    if (text(pos) == '\"' || text(pos) == '\'') {
      val delimiter = text(pos)
      val startPos = pos
      // Three matching quotes open a triple-quoted string. Line ends inside it are counted so
      // later line numbers stay right.
      if (pos + 2 < textLen && text(pos + 1) == delimiter && text(pos + 2) == delimiter) {
        pos+=3
        while (pos+2 < textLen && (text(pos) != delimiter || text(pos+1) != delimiter || text(pos+2) != delimiter)) {
          if (text(pos) == '\n') lineNum += 1
          pos += 1
        }
        // An unterminated triple-quoted string yields null, the same value returned at end of
        // text.
        if (pos+2 < textLen && text(pos+1) == delimiter && text(pos+2) == delimiter) {
          pos += 3
          new JTokenString(startPos, text.substring(startPos, pos))
        } else null
      } else {
        pos+=1
        // Single-quoted strings end at a line end, which gives "SyntaxUnterminatedString".
        while (pos < textLen && text(pos) != delimiter && text(pos) != '\n' && text(pos) != '\r') {
          // A backslash skips the next character, so an escaped quote does not end the string.
          if (text(pos) == '\\') pos+=2
          else pos+=1
        }
        if (pos < textLen && text(pos) == delimiter) {
          pos+=1
          new JTokenString(startPos, text.substring(startPos, pos))
        } else syntaxError("SyntaxUnterminatedString")
      }
    } else null
  }


  /**
    *
    * @param c test character
    * @return true for any character outside the ASCII range
    */
  private def isExtendedLatin(c:Char):Boolean = c >= '\u0080'


  /**
    * Adds a keyword to the scanner.
    *	Example, add missing Java keywords:
    *	<pre>
    *		addKeyword("enum")
    *		addKeyword("implements")
    *	</pre>
    *
    * @param word
    * The keyword to add.
    */
  def addKeyword(word:String):Unit = {
    // Prepending a duplicate has no effect, because lookup only uses contains.
    pythonKeywords = word :: pythonKeywords
  }

  /**
    * Adds a builtin to the scanner.
    *	Example, add missing Java keywords:
    *	<pre>
    *		addBuiltin("enum")
    *		addBuiltin("implements")
    *	</pre>
    *
    * @param word
    * The builtin word to add.
    */
  def addBuiltin(word:String):Unit = {
    pythonBuiltins = word :: pythonBuiltins
  }

  /**
    * Determines if a word is a keyword.
    *
    * @param word
    * The word to examine.
    * @return *true* if the word is a keyword, *false* otherwise.
    */
  private def isKeyword(word:String):Boolean = pythonKeywords.contains(word)

  /**
    * Determines if a word is a builtin.
    * @param word
    * The word to examine.
    * @return *true* if the word is a builtin, *false* otherwise.
    */
  private def isBuiltin(word:String):Boolean = pythonBuiltins.contains(word)


}
