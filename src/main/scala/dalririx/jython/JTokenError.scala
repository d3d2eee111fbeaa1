/*
 * A token case class carrying an error's position, line number, offset within that line, and
 * message text.
 */
package dalririx.jython

case class JTokenError(pos: Int, lineNum: Int, lineOffset: Int, msg: String) extends JythonToken
