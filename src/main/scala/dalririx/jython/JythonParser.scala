/*
 * Checks a script for common syntax mistakes without building a tree. Scanner tokens are grouped
 * into logical lines, with each bracketed run nested as one JTokenList. Each line is then matched
 * by its leading tokens against rules that throw TJParserException with a line number. readAll
 * calls read until the scanner reports end of input. read relies on readLine, readTokens and the
 * savedToken field to carry an indentation token into the next line, and evalMode relaxes the
 * checks on bare names and lone numbers.
 */
package dalririx.jython

/**
 * pos holds a line number rather than an offset, since every throw site passes lineNum(pos) or a
 * line already converted.
 */
class TJParserException(val pos: Int, msg: String) extends Exception(msg) {
  override def toString() = s"TJParserException[$pos]: $msg"
}
 
class JythonParser(val scanner: JythonScanner) {
   
  def readAll(): Unit = 
    while (!scanner.isEof)
      read()

  /**
   * Empty lines are skipped by recursing until a token appears or input ends. checkLine's Boolean
   * is discarded, so errors surface only as exceptions.
   */
  def read(): Unit = {
    val tokens = readLine()
    if (tokens.length == 0 && !scanner.isEof) read()
    else checkLine(tokens)
  }

  // Indentation token held back so that it starts the next line
  private var savedToken: JythonToken = null
  
  /**
   * A saved indent is put in front of the tokens read after it, so a line arrives as indent ::
   * tokens. The next top-level indent is saved again for the following line.
   */
  private def readLine(): List[JythonToken] = 
    if (savedToken == null) readTokens("") else {
      val tkn = savedToken
      savedToken = null
      tkn :: readLine()
    }

  /**
   * The kind tag joins both brackets, e.g. "()", which checkDef, checkCondition and the for rule
   * match on.
   */
  private def readList(opening:String, closing: String): JythonToken = {
    val tokens = readTokens(closing)
    JTokenList(tokens, opening + closing)
  }
  
  /**
   * Reading stops at end of input, at the awaited closing symbol, or, at top level only, at an
   * indent. For example, f ( a , b ) : becomes f :: JTokenList([a, ",", b], "()") :: ":".
   */
  private def readTokens(closing: String): List[JythonToken] = {
    val tkn = scanner.nextToken()
    // End of input inside an open bracket returns what was read, without an error.
    if (tkn == null) Nil 
    else tkn match {
      // Inside brackets, indentation is ignored; otherwise it ends the line
      case JTokenIndent(_, _) => if (closing != "") readTokens(closing) else {savedToken = tkn; Nil}
      case JTokenSymbol(_, s) if s == closing => Nil 
      case JTokenSymbol(pos, s) => s match {
        // A closer other than the awaited one lands here, e.g. "]" inside "(" or any closer at top
        // level.
        case ")" | "]" | "}" => throw new TJParserException(lineNum(pos), "SyntaxWrongParenthesis")
        case "(" => readList("(", ")") :: readTokens(closing)
        case "[" => readList("[", "]") :: readTokens(closing)
        case "{" => readList("{", "}") :: readTokens(closing)
        case _ => tkn :: readTokens(closing)
      }  
         
      case JTokenKeyword(pos, s) =>
        // Meeting one of these keywords while a bracket is still open is reported as a forgotten
        // parenthesis.
        if (closing != "" && (s == "class" || s == "def" || s == "del" || s == "print")) {
          throw new TJParserException(lineNum(pos), "SyntaxForgottenParenthesis")
        }
        tkn :: readTokens(closing)
      case _ => tkn :: readTokens(closing)
    }  
  }
  
  /**
   * Either returns true or throws, never false. It accepts comma-separated names, each with an
   * optional "= one token" default, optionally ending with *name and/or **name. For example, a,
   * b=1, *c consumes "a ," and then "b = 1 ,", and *c then matches with an empty tail.
   */
  private def checkArgumentDef(line:Int, args:List[JythonToken]): Boolean = args match {
    case Nil => true
    case JTokenIdentifier(_,_) :: Nil => true 
    case JTokenSymbol(_,"*") :: JTokenIdentifier(_,_)  :: tail =>
      tail match {
        case (Nil) => true
        case (JTokenSymbol(_, ",")) :: JTokenSymbol(_, "**") :: JTokenIdentifier(_,_) :: Nil => true
        case _ => false
      }
    case JTokenSymbol(_,"**") :: JTokenIdentifier(_,_) :: Nil => true 
    case JTokenIdentifier(_,_) :: JTokenSymbol(_,",") :: rest => checkArgumentDef(line, rest) 
    case JTokenIdentifier(_,_) :: JTokenSymbol(_,"=") :: expr :: Nil =>
      true
    case JTokenIdentifier(_,_) :: JTokenSymbol(_,"=") :: expr :: JTokenSymbol(_, ",") :: rest => checkArgumentDef(line, rest)      
        
    // The first token that fits no pattern picks the message: a number, a builtin or a keyword
    // used as a parameter name.
    case arg :: _ => 
      arg match {
        case JTokenNumber(_,_) => throw new TJParserException(line, "SyntaxArgDefValue")
        case JTokenBuiltin(pos, name) => throw new TJParserException(line, "SyntaxArgDefBuiltin")
        case JTokenKeyword(pos, name) => throw new TJParserException(line, "SyntaxArgDefBuiltin")  
        case _ => throw new TJParserException(line, "SyntaxArgumentDef")
      }
  }
  
  /**
   * The expected shape is name, one () group, colon, then an optional one-line body checked as a
   * line. Other shapes, such as a missing colon, return false without throwing.
   */
  private def checkDef(list: List[JythonToken]):Boolean = 
    list match {
      case  JTokenIdentifier(pos,_) :: JTokenList(args,"()") :: JTokenSymbol(_,":") :: rest => 
        checkArgumentDef(lineNum(pos), args) && checkLine(rest)
      case JTokenIdentifier(pos,_) :: JTokenIdentifier(_,_) :: _ =>
        throw new TJParserException(lineNum(pos), "SyntaxSpaceInName")
      case JTokenIdentifier(pos,_) :: JTokenNumber(_,_) :: _ =>
        throw new TJParserException(lineNum(pos), "SyntaxSpaceInName")
      case JTokenNumber(pos,_) :: JTokenIdentifier(_,_) :: _ =>
        throw new TJParserException(lineNum(pos), "SyntaxInvalidDefName")
      case _ => false
    } 
  
  /**
   * Recurses into nested groups and only flags a number directly followed by a name or group, such
   * as 2x or 2(x).
   */
  private def checkList(lst: List[JythonToken]): Boolean = {
    lst match {
      case Nil => true
      case JTokenList(value,_) :: tail => if (checkList(value)) checkList(tail) else false
      case JTokenNumber(pos,_) :: JTokenIdentifier(_,_) :: tail => 
        throw new TJParserException(lineNum(pos), "SyntaxOperatorRequired")
      case JTokenNumber(pos,_) :: JTokenList(_,_) :: tail => 
        throw new TJParserException(lineNum(pos), "SyntaxOperatorRequired")
      case h :: tail => checkList(tail)  
    }  
  }
  
  /**
   * At the colon, the rest of the line is a body and only gets checkList.
   */
  private def checkCondition(cond: List[JythonToken]): Boolean = {
    cond match {
      case Nil => true
      case JTokenList(value, "()") :: tail => if (checkCondition(value)) checkCondition(tail) else false
      case JTokenIdentifier(_,_) :: JTokenList(value, "()") ::  tail => 
        if (checkList(value)) checkCondition(tail) else false
      case JTokenSymbol(_,":") :: tail => checkList(tail)
      case JTokenSymbol(pos, "=")  :: tail => throw new TJParserException(lineNum(pos), "SyntaxAssignmentInCondition")
      case JTokenSymbol(pos, s)  :: tail if Seq("&&", "||", "!").contains(s) => 
        throw new TJParserException(lineNum(pos), "Use 'and'/'or'/'not' instead of '&&'/'||'/'!'.")
      case head :: tail =>   
        checkCondition(tail)
    }
  }
  
  /**
   * Items are consumed two tokens at a time, name or value then comma. Two adjacent strings, names
   * or numbers throw at the second one's position, and any other shape is accepted.
   */
  private def checkPrint(line: List[JythonToken]): Boolean = line match {
      case Nil => true
      case h :: Nil => checkList(line)
      case h :: JTokenSymbol(_,",") :: tail => checkPrint(tail)
      case JTokenString(_,_) :: JTokenString(pos,_) :: tail =>
        throw new TJParserException(lineNum(pos), "SyntaxComaRequired")
      case JTokenIdentifier(_,_) :: JTokenString(pos,_) :: tail =>
        throw new TJParserException(lineNum(pos), "SyntaxComaRequired")
      case JTokenString(_,_) :: JTokenIdentifier(pos,_) :: tail =>
        throw new TJParserException(lineNum(pos), "SyntaxComaRequired")
      case JTokenNumber(_,_) :: JTokenNumber(pos,_) :: tail =>
        throw new TJParserException(lineNum(pos), "SyntaxComaRequired")
      case JTokenIdentifier(_,_) :: JTokenNumber(pos,_) :: tail =>
        throw new TJParserException(lineNum(pos), "SyntaxComaRequired")
      case JTokenNumber(_,_) :: JTokenIdentifier(pos,_) :: tail =>
        throw new TJParserException(lineNum(pos), "SyntaxComaRequired")
      case JTokenNumber(_,_) :: JTokenString(pos,_) :: tail =>
        throw new TJParserException(lineNum(pos), "SyntaxComaRequired")
      case JTokenString(_,_) :: JTokenNumber(pos,_) :: tail =>
        throw new TJParserException(lineNum(pos), "SyntaxComaRequired")
      case _ => true
    }
  
  /**
   * When true, a line that is just a name, a dotted name or a number is allowed.
   */
  var evalMode = false;
  
  private def checkLine(line: List[JythonToken]): Boolean = {
    line match {
      case Nil => true
      case JTokenIndent(_, _) :: tail => checkLine(tail)
      // A bare name is rejected unless it begins with "@" or evalMode is set.
      case JTokenIdentifier(pos, name) :: Nil if !name.startsWith("@") && !evalMode  => 
        throw new TJParserException(lineNum(pos), "SyntaxCallRequired") 
      case JTokenIdentifier(_,_) :: JTokenSymbol(_, ".") :: JTokenIdentifier(pos, _) :: Nil if !evalMode => 
        throw new TJParserException(lineNum(pos), "SyntaxCallRequired") 
      case JTokenNumber(pos,_) :: Nil if !evalMode => 
        throw new TJParserException(lineNum(pos), "SyntaxLonelyNumber")
      case JTokenNumber(pos,_) :: JTokenIdentifier(_,_) :: tail => 
        throw new TJParserException(lineNum(pos), "SyntaxOperatorRequired")  
      case JTokenList(value, _) :: tail => checkList(value) && checkList(tail)
      case JTokenKeyword(_, "def") :: tail => checkDef(tail)
      // This rule matches only when the iterable is one token, such as a name or a single group.
      // for x in range(3): has two tokens there and falls to the last case.
      case JTokenKeyword(pos, "for") :: variable :: JTokenKeyword(_, "in") :: expr :: JTokenSymbol(_, ":") :: tail =>
        variable match {
         case JTokenList(_,s) => 
           if (s == "()") checkList(tail) else throw new TJParserException(lineNum(pos), "SyntaxForRequiresVariable")
         case JTokenIdentifier(_,_) => checkList(tail)  
         case _ => throw new TJParserException(lineNum(pos), "SyntaxForRequiresVariable")
        } 
      case JTokenKeyword(_, "if") :: tail => checkCondition(tail)
      case JTokenKeyword(_, "while") :: tail => checkCondition(tail)  
      // print arguments get both the operator check and the comma check.
      case JTokenKeyword(pos, "print") :: tail => 
        checkList(tail) && checkPrint(tail)
      case line => checkList(line)
    }
  }
  
  /**
   * Converts a scanner offset into the line number reported in errors.
   */
  private def lineNum(pos:Int) = scanner.posToLine(pos)  
}
