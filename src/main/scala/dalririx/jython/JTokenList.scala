/*
 * A token case class nesting other tokens in order, with a delimiters string and no position of
 * its own.
 */
package dalririx.jython

case class JTokenList(value: List[JythonToken], delimiters: String) extends JythonToken
