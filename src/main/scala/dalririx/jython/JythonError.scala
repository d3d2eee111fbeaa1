/*
 * Turns a Jython error message into an error code, a line number, an optional column and a list of
 * parameters for a friendlier report. The constructor runs getCodeAndLine once, which picks a
 * parser by the message's first word: parseSyntaxError for syntax and indentation errors,
 * parseTraceback for runtime tracebacks, and parseTJSyntaxError for the custom parser's
 * exceptions. The parsers fill the mutable params and columnNumber as a side effect. The syntax
 * checks re-read the program's source through JythonInterpreter to tell apart causes the message
 * alone cannot show, such as a bracket left open on an earlier line.
 */
package dalririx.jython

import JythonErrorCode._

/**
 * firstRunLine is added to the parsed line number on every path, including when it is 0 because
 * none was found.
 */
class JythonError(val msg: String, firstRunLine: Int = 0) {
  
  /**
   * Must stay declared above errorCode, because fields initialize in order and a later declaration
   * would reset the list after getCodeAndLine had filled it.
   */
  var params = List[String]()       // List of parameters, filled according to the error code
  /**
   * Set only by doParseSyntaxError from the column in the syntax error's location; a value of 0
   * selects the line-start checks in parseSyntaxError.
   */
  var columnNumber = 0
  /**
   * Runs the whole parse during construction; the pair is computed once.
   */
  val (errorCode, lineNumber) = getCodeAndLine

  private def getCodeAndLine: (JythonErrorCode.Value, Int) = {
    // Dispatches on the lowercased leading word, so 'SyntaxError: ...' gives syntaxerror. A
    // generic Exception counts as a traceback only when its text mentions one.
    val (ec, ln) = getFirstWord(msg) match {
      case "indentationerror"                      => parseSyntaxError

      case "syntaxerror"                           => parseSyntaxError
        
      case "traceback"                             => parseTraceback

      case "exception" if (msg.toLowerCase().contains("traceback")) 
                                                   => parseTraceback
      case "valueerror"                            => (ValueError, 0)

      // The dotted form arrives when the message starts with the qualified class name, which
      // getFirstWord keeps whole.
      case "tjparserexception" | "dalririx.jython.tjparserexception"        
                                                   => parseTJSyntaxError

      case _                                       => (UnknownError, 0)
    }
    
    (ec, ln + firstRunLine)
  }

  /**
   * Takes the leading letters, lowercased, and recurses across each dot, so
   * 'dalririx.jython.TJParserException: x' yields dalririx.jython.tjparserexception. A digit or
   * underscore ends the word.
   */
  private def getFirstWord(s: String): String = {
    val result = s.takeWhile(_.isLetter).toLowerCase()
    if (result.length < s.length && s(result.length) == '.')
      result + '.' + getFirstWord(s.drop(result.length + 1))
    else
      result
  }
  
  /**
   * Splits at the first colon followed by a blank, so 'NameError: name x' gives (NameError, name
   * x); without that separator the whole string is the title and the text is empty.
   */
  private def splitMessage(s: String): (String, String) = {
    val idx = s.indexOf(": ")
    if (idx != -1)
      (s.take(idx), s.drop(idx + 2))
    else
      (s, "")
  }

  /**
   * Line breaks are removed so the payload parses as one line. Its expected shape is a quoted
   * message followed by a tuple ('<string>', line, column, 'source line'); the message then
   * selects a Syntax code, sometimes after the source is inspected.
   */
  private def parseSyntaxError: (JythonErrorCode.Value, Int) = {
    val (msgTitle, msgText) = splitMessage(msg.filter(_ != '\n').filter(_ != '\r'))

    val (subMsg, lineNum) = if (msgText.length() > 10 && msgText(0) == '(')
      doParseSyntaxError(msgText.take(msgText.length() - 2).drop(1))
    else
      ("", 0)
      
    val ec = if (msgTitle == "SyntaxError") {
      if (subMsg.startsWith("mismatched input ")) {
        // The 17-character prefix is dropped, leaving found and expected tokens: 'x' expecting
        // COLON gives params (x, :, source line), where the source line was left by
        // doParseSyntaxError.
        val parts = subMsg.drop(17).split(" expecting ")
        params = normalizeInput(parts(0)) :: normalizeInput(parts(1)) :: params
        
        // A colon was expected on a def, if, elif, else, while or for line. A bare end of line
        // means the colon was forgotten, unless the reported line ends with and/or or the next
        // starts with one, where a backslash is missing. Text after else means it was given a
        // condition.
        if (params(1) == ":" && isColonReqKeyword(params(2))) {
          if (params(0) == "<END-OF-LINE>") {
            if (checkForAndOr(lineNum - 1)) {
              SyntaxBackslashRequired
            }
            else
              SyntaxColonRequired
          }
          else if (extractFirstWord(params(2)) == "else")
            SyntaxElseWithCondition
          else 
            SyntaxMismatchedInput
        }
        else if (params(1) == "<INDENT>")
          SyntaxIndentRequired
        else if (params(1) == "<DEDENT>")
          SyntaxDedentRequired
          
        else if (params(0) == ":" && params(1) == "(") {
          if (extractFirstWord(params(2)) == "def")
            SyntaxDefArgsRequired
          else
            SyntaxMismatchedInput
        }
        else
          SyntaxMismatchedInput
      }
      else if (subMsg.startsWith("no viable alternative at input ")) {
        // The 31-character prefix is dropped, so params becomes (offending token, source line).
        params = normalizeInput(subMsg.drop(31)) :: params

        // C-style & or | used inside an if, elif or while condition.
        if ((params(0) == "&" || params(0) == "|") && isConditionKeyword(params(1))) 
          SyntaxWrongLangSyntax
        
        else if (isConditionKeyword(params(1)) && params(0) == "<END-OF-LINE>" && 
            (checkForColon(lineNum) || checkForAndOr(lineNum - 1))) 
          // A condition line ended early, and either a later line ends with a colon or the line
          // ends or continues with and/or, so the condition was split without a backslash.
          SyntaxBackslashRequired

        else if (columnNumber == 0 && params(1).startsWith(params(0))) {
          if (lineNum > 0 && checkParens(lineNum-1))
            SyntaxForgottenParens
          else if (lineNum > 0 && checkStrings(lineNum-1))
            SyntaxStringOverLine
          else 
            SyntaxNoViableAlternative
        }
        
        else if (checkParens(lineNum - 1, columnNumber))
          SyntaxForgottenParens
          
        else if (checkStrings(lineNum - 1, columnNumber))
          SyntaxStringOverLine

        else if (isNumberAlphaAdjoin)
          SyntaxOperatorRequired
          
        else if (params(0) == "=" && isConditionKeyword(params(1))) 
          SyntaxDblEqualRequired
          
        else
          SyntaxNoViableAlternative
      }
      else if (subMsg.startsWith("no viable alternative at character ")) {
        // The 35-character prefix is dropped, leaving the bad character.
        params = (normalizeInput(subMsg.drop(35)) :: params)
        SyntaxInvalidCharacter
      }
      else if (subMsg == "'return' outside function")
        SyntaxReturnOutsideFunction
      else if (subMsg == "keyword arguments repeated")
        SyntaxRepeatedArguments
      else if (subMsg.startsWith("duplicate argument name found:")) {
        params = (normalizeInput(subMsg.drop(31)) :: params)
        SyntaxDuplicateArgument
      }
      else
        SyntaxError
    }
    else if (msgTitle == "IndentationError")
      IndentationLevel
    else
      SyntaxError
      
    (ec, lineNum)
  }

  /**
   * Reads a string that starts with its own delimiter and returns its contents. A delimiter
   * escaped by one backslash becomes a bare delimiter, and reading continues by recursion, so
   * "a\"b" gives a"b; a double backslash before the delimiter ends the string.
   */
  private def extractString(text: String): String = {
    val result = text.drop(1).takeWhile(_ != text(0));
    val reslen = result.length()
    if (reslen > 1 && result(reslen - 1) == '\\' && result(reslen - 2) != '\\')
      result.take(reslen - 1) + text(0) + extractString(text.drop(reslen + 1))
    else
      result
  }

  /**
   * Skips leading blanks (not tabs) and returns up to the next blank; an all-blank line gives the
   * empty string.
   */
  private def extractFirstWord(text: String): String = text.dropWhile(_ == ' ').takeWhile(_ != ' ')
  
  private def isColonReqKeyword(text: String): Boolean = 
    Array("def", "if", "elif", "else", "while", "for").contains(extractFirstWord(text))
    
  private def isConditionKeyword(text: String): Boolean = 
    Array("if", "elif", "while").contains(extractFirstWord(text))

  /**
   * Looks at the source line held in params(1); false when the column is 0 or at or past the
   * line's end.
   */
  private def isNumberAlphaAdjoin: Boolean =
    if (columnNumber > 0 && columnNumber < params(1).length) 
      params(1)(columnNumber - 1).isDigit && params(1)(columnNumber).isLetter
    else
      false

  /**
   * Given "msg", ('<string>', 3, 5, 'if x' it returns (msg, 3), sets columnNumber to 5 and makes
   * params the single source line, if x.
   */
  private def doParseSyntaxError(msgText: String): (String, Int) = {
    val subMsg = extractString(msgText)
    
    // Skips the quoted message, the comma and the quoted file name, leaving the text that starts
    // at the line number.
    val infoMsg = msgText.drop(subMsg.length() + 3).dropWhile{ _ != '(' }.drop(1).
        drop(1).dropWhile(_ != '\'').drop(3)
    
    val lineNum = infoMsg.takeWhile(_.isDigit).toInt 
    columnNumber = infoMsg.dropWhile(_.isDigit).drop(2).takeWhile(_.isDigit).toInt
    // Skips past the next two commas to the quoted source line, whose quotes are removed below.
    val offinput = infoMsg.dropWhile(_ != ',').drop(2).dropWhile(_ != ',').drop(2)
    
    params = List[String](offinput.take(offinput.length() - 1).drop(1))
    
    (subMsg, lineNum)
  }
      
  /**
   * Maps grammar token names and quoted tokens to what a user would type: COLON becomes :, the
   * end-of-file token and the escaped newline forms become readable markers, and a single-quoted
   * token loses its quotes. Unquoted text, or text of two characters or fewer, passes through.
   */
  private def normalizeInput(s: String): String = s match {
    case "LPAREN"       => "("
    case "RPAREN"       => ")"
    case "LBRACK"       => "["
    case "RBRACK"       => "]"
    case "COLON"        => ":"
    case "INDENT"       => "<INDENT>"
    case "DEDENT"       => "<DEDENT>"
    case "\'<EOF>\'"    => "<END-OF-FILE>"
    case "\'\\\\r\\\\n\'" => "<END-OF-LINE>"
    case "\'\\\\n\'"      => "<END-OF-LINE>"
    case _ if s.length > 2 && s(0) == '\'' 
                        => s.take(s.length-1).drop(1)
    case _              => s
  }

  private def parseTraceback: (JythonErrorCode.Value, Int) = {
    // Starts above the last line, which names the exception, and walks up to the innermost frame
    // of the script run as <string>, so the line is where the error happened. Returns empty when
    // there is no such frame.
    def findLine(lines: Array[String]): String = {
      var i = lines.length - 2
      while (i >= 0 && !lines(i).dropWhile(_ == ' ').startsWith("File \"<string>\""))
        i -= 1
      if (i < 0)
        ""
      else
        lines(i)
    }
    
    def extractLineNumber(s: String): Int = {
      val idx = s.indexOf("line ")
      if (idx != -1)
        s.drop(idx + 5).takeWhile(_.isDigit).toInt
      else
        0
    }
    
    val msgLines = msg.filter(_ != '\r').split('\n')
    val lineNum = extractLineNumber(findLine(msgLines))
     
    // The exception name and text come from the last line only.
    val (msgTitle, msgText) = splitMessage(msgLines(msgLines.length - 1))

    val ec = msgTitle match {
      case "AttributeError" => 
        // "'int' object has no attribute 'foo'" gives params (int, foo); an unquoted object part
        // contributes its first word instead.
        val msgList = msgText.split("has no attribute")
        params = List(msgList(1).dropWhile(_ != '\'').drop(1).takeWhile(_ != '\''))
        if  (msgList(0)(0) == '\'')
          params = msgList(0).drop(1).takeWhile(_ != '\'') :: params
        else
          params = msgList(0).takeWhile(_ != ' ') :: params
          
        AttributeNotFound

      case "ImportError" => 
        // The last blank-separated word is the name, as foo from No module named foo.
        val msgList = msgText.split(" ")
        params = List(msgList(msgList.length-1))
        if (msgText.startsWith("cannot import name "))
          ImportNoName
        else 
          ImportNoModule
          
      case "IndexError" =>
        // Keeps what follows a further colon-blank in the text, or empty when there is none.
        val idx = splitMessage(msgText)._2
        params = List(idx)
        IndexOutOfRange
        
      case "KeyError" =>
        params = List(msgText)
        IndexKeyUndefined
        
      case "NameError" =>
        // The name between the first pair of single quotes, as x from name 'x' is not defined.
        params = List(msgText.split("'")(1))
        NameUndefined
        
      case "OverflowError"     => OverflowError
        
      case "RuntimeError" => 
        if (msgText == "maximum recursion depth exceeded")
          MaxRecursionDepth
        else 
          UnknownError
        
      case "TypeError" =>
        if (msgText == "list indices must be integers")
          TypeIndicesMustBeInt
        else if (msgText.startsWith("unsupported operand type(s) for ")) {
          val (s1, s2) = splitMessage(msgText)
          val ltypes = s2.split("'")
          params = List(ltypes(1), ltypes(3))
          params = s1.drop(s1.indexOf("for ") + 4) :: params
          TypeUnsupportedOperand
        }
        else if (msgText.startsWith("cannot concatenate ")) {
          val ltypes = msgText.split("'")
          params = List("+", ltypes(1), ltypes(3))
          TypeUnsupportedOperand
        }
        else if (msgText.endsWith(" object is not callable")) {
          params = List(msgText.split("'")(1))
          TypeNotCallable
        }
        else if (msgText.endsWith(" is required")) {
          params = List(msgText.split(" ")(1))
          TypeRequired
        }
        else if (msgText.endsWith(" takes no keyword arguments")) {
          params = List(msgText.takeWhile { _ != ':' })
          TypeArgumentNoKey
        }
        else if (msgText.contains(" takes ") && msgText.contains(" argument")) {
          // f() takes exactly 2 arguments (3 given) yields (f, 2, 3): the name before its
          // parenthesis, the first number after takes, and the number after the next parenthesis.
          // When the text says no arguments, the expected count is 0.
          val msgParts = msgText.split(" takes ")
          val secPart = if (msgText.contains(" no arguments ")) "0" 
                        else msgParts(1).dropWhile { !_.isDigit }
          val thirdPart = msgParts(1).dropWhile { _ != '(' }.drop(1)
          params = List(msgParts(0).takeWhile { _ != '(' }, 
                      secPart.takeWhile { _.isDigit }, 
                      thirdPart.takeWhile { _.isDigit })          
          TypeArguments
        }
        else if (msgText.contains("got an unexpected keyword argument")) {
          // The first word is the called name; the quoted word after the first 20 characters is
          // the unexpected keyword.
          params = List(msgText.takeWhile(_ != ' '), 
                        msgText.drop(20).dropWhile { _ != '\'' }.drop(1).takeWhile { _ != '\'' })
          TypeArgumentKey
        }
        else if (msgText.startsWith("can't convert ")) {
          // After the 14-character prefix, a quoted value keeps its quotes as the first parameter;
          // otherwise the text is split around ' to '.
          val s = msgText.drop(14)
          if (s(0) == '\'') {
            val s1 = "'" + s.drop(1).takeWhile{ _ != '\''} + "'"
            val s2 = s.drop(s1.length + 6)
            params = List(s1, s2)
          }
          else
            params = s.split(" to ").toList
          TypeConversion
        }
        else if (msgText.startsWith("can't multiply sequence by non-int")) {
          // The quoted type name after the 30-character start, as float from of type 'float'.
          params = List(msgText.drop(30).dropWhile{ _ != '\''}.drop(1).takeWhile{ _ != '\''})
          TypeCantMultiplyNonInt
        }
        else 
          TypeError
        
      case "UnboundLocalError" => 
        if (msgText.startsWith("local variable ")) 
          // The quoted variable name; any other wording gives the placeholder ???.
          params = List(msgText.dropWhile{ _ != '\'' }.drop(1).takeWhile{ _ != '\'' })
        else 
          params = List("???")
        UnboundVariable
        
      case "ValueError"         => {
        if (msgText == "list.index(x): x not in list")
          ValueNotInList
        else 
          ValueError
      }

      case "ZeroDivisionError"  => 
        ZeroDivision
        
      case "SystemExit"         => QuitInterpreter
        
      case "gpanel.WindowNotInitialized" |
           "gturtle.WindowNotInitialized"         => CustomGPanelNotInitialized
      case "gpanel.TurtleOutOfWindow"     |
           "gturtle.TurtleOutOfWindow"            => CustomTurtleOutOfWindow
      case "gpanel.FunctionDeprecated"    |
           "gturtle.FunctionDeprecated"           => 
             // The first two single-quoted names: the deprecated function and its replacement.
             val deprFunction = msgText.drop(1).takeWhile {_ != '\''}
             val newFunction = msgText.drop(deprFunction.length + 2).dropWhile {_ != '\''}.drop(1).takeWhile {_ != '\''}
             params = List(deprFunction, newFunction)
             DeprecatedFunction
      // The text repeats the Java class name, so the qualified form is compared. These guarded
      // cases must stay above the generic java.lang case, which would catch them first.
      case "java.lang.RuntimeException" if (msgText == "java.lang.RuntimeException: Java frame disposed") =>
        QuitInterpreter
      case "java.lang.RuntimeException" if (msgText == "java.lang.RuntimeException: Program aborted.") =>
        QuitInterpreter
      case "java.lang.OutOfMemoryError" =>
        JavaOutOfMemory
      case "java.lang.Exception" if (msgText == "java.lang.Exception: TypeColorRange") =>
        TypeColorRange
      // params holds the class name without its 10-character java.lang. prefix, as
      // NullPointerException.
      case _  if msgTitle.startsWith("java.lang.")    =>
        params = List(msgTitle.drop(10))
        JavaError
        
      case _       => UnknownError
    }
      
    (ec, lineNum)
  }
  
  /**
   * Returns the error message
   */
  override def toString(): String = msg

  /**
   * Every check helper fetches and splits the source again on each call.
   */
  private def getOrigCode: String = JythonInterpreter.getSourceCode

  /**
   * Counts (), [] and {} over the first lineNum lines, plus the first lineOffset characters of the
   * next line, skipping strings and comments; true means a bracket is open or over-closed. Lines x
   * = (1 + and 2 with lineNum 1 leave parenLevel at 1, so the result is true.
   */
  private def checkParens(lineNum: Int, lineOffset: Int = 0): Boolean = {
    val origLines = getOrigCode.split('\n')
    var sc = origLines.take(lineNum)
    if (lineOffset > 0 && lineNum < origLines.length)
      sc = sc :+ origLines(lineNum).take(lineOffset)
    // Fewer lines than requested means the number does not fit this source, so no bracket cause is
    // claimed.
    if (sc.length < lineNum)
      return false
    var parenLevel = 0
    var bracketLevel = 0
    var braceLevel = 0

    for (line <- sc if line != "") {
      var i = 0
      while (i < line.length()) {
        line(i) match {
          case q @ ('"' | '\'')  => i += 1
                                    while (i < line.length() && line(i) != q) {
                                      if (line(i) == '\\') i += 1
                                      i += 1
                                    }
                                    // A string unclosed within its line returns false, leaving
                                    // that case to checkStrings.
                                    if (i == line.length())
                                      return false
          case '#'               => i = line.length()
          case '('               => parenLevel += 1
          case ')'               => parenLevel -= 1
          case '['               => bracketLevel += 1
          case ']'               => bracketLevel -= 1
          case '{'               => braceLevel += 1
          case '}'               => braceLevel -= 1
          case _                 => ()
        }
        i += 1
      }
    }
    parenLevel != 0 || bracketLevel != 0 || braceLevel != 0
  }

  /**
   * Scans the same prefix as checkParens but as one text; true when a string reaches a newline
   * before its closing quote, as in print("abc at a line end. Comments are skipped to their line
   * end.
   */
  private def checkStrings(lineNum: Int, lineOffset: Int = 0): Boolean = {
    val origLines = getOrigCode.split('\n')
    var sc = origLines.take(lineNum)
    if (lineOffset > 0 && lineNum < origLines.length)
      sc = sc :+ origLines(lineNum).take(lineOffset)
    if (sc.length < lineNum)
      return false
    // The final newline makes a string still open at the very end count as crossing a line.
    val text = sc.mkString("\n") + "\n"
    var i = 0
    while (i < text.length) {
      text(i) match {
        case q @ ('"' | '\'') =>
          i += 1
          while (i < text.length && text(i) != q) {
            if (text(i) == '\n')
              return true
            if (text(i) == '\\')
              i += 1
            i += 1
          }
        case '#'  =>
          while (i < text.length && text(i) != '\n')
            i += 1
        case _    => ()
      }
      i += 1
    }
    false
  }
      
  /**
   * Starts at index lineNum, the line after the reported one when lines count from one, skips
   * lines ending in a backslash and checks whether the next remaining line ends with a colon.
   */
  private def checkForColon(lineNum: Int): Boolean = {
    val origLines = getOrigCode.split('\n')
    var i = lineNum
    while (i < origLines.length && origLines(i).endsWith("\\")) i += 1
    i < origLines.length && origLines(i).endsWith(":")
  }
  
  /**
   * lineNum is a 0-based index here, so callers pass lineNum - 1 for the reported line.
   */
  private def checkForAndOr(lineNum: Int): Boolean = {
    val origLines = getOrigCode.split('\n')
    if (0 <= lineNum && lineNum < origLines.length) {
      // Blanks around the line are trimmed, and "and" or "or" must be a word of its own, so "x and"
      // counts and "x == color" does not. The next line is also checked for a leading and or or.
      val line = origLines(lineNum).trim
      if (line.matches("(.*\\W)?(and|or)"))
        true
      else {
        if (lineNum + 1 < origLines.length) {
          val secLine = origLines(lineNum + 1).trim
          secLine.matches("(and|or)(\\W.*)?")
        }
        else
          false
      }
    }
    else
      false
  }
  
  private def parseTJSyntaxError: (JythonErrorCode.Value, Int) = {
    val lineNum = msg.dropWhile { _ != '[' }.drop(1).takeWhile { _ != ']'}.toInt
    val errorStr = msg.dropWhile { _ != ':' }.drop(1).dropWhile { _ == ' ' }
    val errorCode = fromString(errorStr)
    (errorCode, lineNum)
  }
  
}
