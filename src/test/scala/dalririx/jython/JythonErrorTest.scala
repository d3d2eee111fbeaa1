/*
 * Checks how errors become a code, a line and parameters. JythonError reads Jython tracebacks and
 * the pre-check's TJParserException text. Jython's own syntax errors from a run program map to
 * named codes, and JythonScanner with JythonParser catch typical mistakes before a run.
 */
package dalririx.jython

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import dalririx.TestSupport._
import dalririx.core.Preferences
import JythonErrorCode._

class JythonErrorTest {

  private def traceback(lastLine: String) =
    "Traceback (most recent call last):\n  File \"<string>\", line 5, in <module>\n" +
      "  File \"<string>\", line 2, in g\n" + lastLine + "\n"

  @Test def tracebacksGiveTheInnermostLineTheCodeAndItsParameters(): Unit = {
    val cases = List(
      "ZeroDivisionError: integer division or modulo by zero" -> (ZeroDivision, Nil),
      "TypeError: unsupported operand type(s) for +: 'int' and 'str'" -> (TypeUnsupportedOperand, List("+", "int", "str")),
      "TypeError: f() takes exactly 2 arguments (1 given)" -> (TypeArguments, List("f", "2", "1")),
      "AttributeError: 'list' object has no attribute 'push'" -> (AttributeNotFound, List("list", "push")),
      "ImportError: No module named turtlez" -> (ImportNoModule, List("turtlez")),
      "ValueError: list.index(x): x not in list" -> (ValueNotInList, Nil),
      "java.lang.IllegalStateException: closed" -> (JavaError, List("IllegalStateException")))
    // Each assertion passes the case text as its message, so a failure names the traceback.
    for ((lastLine, (code, params)) <- cases) {
      val error = new JythonError(traceback(lastLine))
      assertEquals(code, error.errorCode, lastLine)
      assertEquals(2, error.lineNumber)
      assertEquals(params, error.params, lastLine)
    }
    assertEquals(12, new JythonError(traceback("NameError: name 'y' is not defined"), 10).lineNumber)
    assertEquals((ValueError, 0), { val e = new JythonError("ValueError: math domain error"); (e.errorCode, e.lineNumber) })
  }

  @Test def parserExceptionMessagesGiveTheirLineAndCode(): Unit = {
    val error = new JythonError(new TJParserException(4, "SyntaxColonRequired").toString)
    assertEquals((SyntaxColonRequired, 4), (error.errorCode, error.lineNumber))
    // An unknown code name gives UnknownError.
    assertEquals(UnknownError, new JythonError("TJParserException[1]: NoSuchCode").errorCode)
  }

  /**
   * Jython's syntax-error tuples are analysed against the program that was run.
   */
  @Test def syntaxErrorTuplesFromJythonNameTheLearnersMistake(): Unit = {
    // The pre-check is off so that Jython itself reports the syntax error; finally turns it back
    // on for other tests.
    Preferences.extErrorDetection = false
    try {
      val cases = List(
        "x = 1\nif x > 0\n    print x\n" -> "Error [2]: SyntaxColonRequired",
        "color = 1\nif color\n    print color\n" -> "Error [2]: SyntaxColonRequired",
        "x = len(3\nprint x\n" -> "Error [2]: SyntaxForgottenParens",
        "def f():\nprint 1\n" -> "Error [2]: SyntaxIndentRequired",
        "return 3\n" -> "Error [1]: SyntaxReturnOutsideFunction",
        "x = 1 $ 2\n" -> "Error [1]: SyntaxInvalidCharacter")
      for ((code, expected) <- cases) {
        val shown = runProgram(code)
        // Only the first console line, the error header, is compared.
        assertEquals(expected, shown.takeWhile(_ != '\n'), code)
      }
    } finally Preferences.extErrorDetection = true
  }

  /**
   * Returns ok or the exception's text, so each case compares one string.
   */
  private def precheck(code: String): String =
    try {
      new JythonParser(new JythonScanner(code)).readAll()
      "ok"
    } catch {
      case e: TJParserException => e.toString
    }

  @Test def scannerAndParserFindTheLearnersMistakes(): Unit = {
    // A line holding only a number is reported at its own line, 3, past the empty line; the last
    // case mixes defaults, star args, a comment, a multi-line triple-quoted string and a one-line
    // while, all valid.
    val cases = List(
      "x = 1\ny = 2x\n" -> "TJParserException[2]: SyntaxOperatorRequired",
      "x = 1\nif x = 1:\n    pass\n" -> "TJParserException[2]: SyntaxAssignmentInCondition",
      "print 'a' 'b'\n" -> "TJParserException[1]: SyntaxComaRequired",
      "s = 'abc\nt = 1\n" -> "TJParserException[1]: SyntaxUnterminatedString",
      "x = (1, 2]\n" -> "TJParserException[1]: SyntaxWrongParenthesis",
      "x = [print 3]\n" -> "TJParserException[1]: SyntaxForgottenParenthesis",
      "def my func():\n    pass\n" -> "TJParserException[1]: SyntaxSpaceInName",
      "def f(1):\n    pass\n" -> "TJParserException[1]: SyntaxArgDefValue",
      "def f(len):\n    pass\n" -> "TJParserException[1]: SyntaxArgDefBuiltin",
      "for 3 in x:\n    pass\n" -> "TJParserException[1]: SyntaxForRequiresVariable",
      "x = 1\n\n5\n" -> "TJParserException[3]: SyntaxLonelyNumber",
      "def f(a, b=2, *c):\n    return a\n# note\nfor i in range(3):\n    print f(i), \"\"\"x\ny\"\"\"\nwhile (i < 2): i += 1\n" -> "ok")
    for ((code, expected) <- cases) assertEquals(expected, precheck(code), code)
  }
}
