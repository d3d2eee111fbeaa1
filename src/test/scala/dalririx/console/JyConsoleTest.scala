/*
 * Checks the console's input handling: the tokens JyInputParser cuts from a line, and whether
 * Enter in a fresh console continues an open statement or evaluates it. It also covers edits and
 * Enter outside the input, output filtering, the popup menu and Ctrl+wheel font size. Document
 * calls run on the Swing event thread through onEDT.
 */
package dalririx.console

import java.awt.event.{InputEvent, MouseEvent, MouseWheelEvent}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import dalririx.TestSupport._

class JyConsoleTest {

  @Test def inputParserTokens(): Unit = {
    import JyInputParser._
    // Text inside quotes keeps its hash, while the comment after it yields no token.
    assertEquals(List("x", "=", "'a # b'"), chopString("x = 'a # b'  # comment"))
    assertEquals(List("a", "<=", "1.5e-3", "+", "0x1F"), chopString("a <= 1.5e-3 + 0x1F"))
    // A backslash continuation joins the lines, so no newline token appears.
    assertEquals(List("x", "=", "1", "+", "2"), chopString("x = 1 + \\\n    2"))
    assertEquals(List("a", "\n", "b"), chopString("a  \r\nb"))
    // A triple quote without its closing one leaves the string open.
    assertTrue(isOpenString(chopString("s = \"\"\"abc\ndef")))
    assertFalse(isOpenString(chopString("s = '''abc'''")))
    assertTrue(isOpenString(chopString("s = '''")))
  }

  private class TestConsole extends JythonConsole {
    /**
     * collect keeps only the popup's JMenuItem components.
     */
    def menuItems = popupMenu.getComponents.toList.collect { case item: javax.swing.JMenuItem => item }
  }

  /**
   * Types text and Enter into a fresh console; returns its text and the type of its first paragraph.
   */
  private def enter(text: String): (String, JyConsoleParagraphType.Value) = onEDT {
    val doc = new TestConsole().peer.getDocument.asInstanceOf[JyConsoleDocument]
    doc.insertString(0, text, null)
    doc.insertString(doc.getLength, "\n", null)
    (doc.getText(0, doc.getLength), doc.getParagraphType(0))
  }

  @Test def newlineContinuesOpenInputAndEvaluatesTheRest(): Unit = {
    import JyConsoleParagraphType._
    // Input that ends in a colon, an open string, a backslash or an open bracket stays active;
    // after a colon, four spaces of indent are added.
    assertEquals(("if x:\n    ", ACTIVE_FIRST), enter("if x:"))
    assertEquals(("s = \"\"\"abc\n", ACTIVE_FIRST), enter("s = \"\"\"abc"))
    assertEquals(("x = 1 + \\\n", ACTIVE_FIRST), enter("x = 1 + \\"))
    assertEquals(("f(1,\n", ACTIVE_FIRST), enter("f(1,"))
    assertEquals(("if x:\n    y = 1\n    ", ACTIVE_FIRST), enter("if x:\n    y = 1"))
    // Complete input is evaluated and becomes input, followed by its result, e.g. 7*6 shows 42; a
    // block runs once an indented empty line ends it.
    assertEquals(("7*6\n42\n", INPUT_FIRST), enter("7*6"))
    assertEquals(("for i in range(2):\n    print i\n0\n1\n", INPUT_FIRST), enter("for i in range(2):\n    print i\n    "))
    assertEquals(("# note\nprint 6 * 7\n42\n", INPUT_FIRST), enter("# note\nprint 6 * 7"))
  }

  @Test def removingASelectionAndEnterInTheHistoryKeepWhatTheyShould(): Unit = onEDT {
    val doc = new TestConsole().peer.getDocument.asInstanceOf[JyConsoleDocument]
    doc.insertString(0, "if x:\n    a = 1\n    b = 2", null)
    doc.remove(doc.getText(0, doc.getLength).indexOf("1"), 11)
    assertEquals("if x:\n    a = ", doc.getText(0, doc.getLength))
    doc.clear
    doc.addInfoText("info")
    doc.insertString(doc.getLength, "\n\n", null)
    // Enter with empty input and Enter inside the info text add nothing, leaving only the info
    // line.
    doc.insertString(2, "\n", null)
    assertEquals("info\n", doc.getText(0, doc.getLength))
  }

  @Test def clearMenuAndControlWheelFontSize(): Unit = onEDT {
    val console = new TestConsole
    val doc = console.peer.getDocument.asInstanceOf[JyConsoleDocument]
    // The u prefix is dropped from the output and the name@hash line does not appear, as the
    // expected text shows.
    console.addOutput("u'abc'")
    console.addOutput("ch.aplu.turtle.Turtle@1")
    assertEquals("'abc'\n", doc.getText(0, doc.getLength))
    assertEquals(List("cut", "copy", "paste", "clear"), console.menuItems.map(_.getText))
    console.menuItems.last.doClick()
    assertEquals(0, doc.getLength)

    val size = console.font.getSize
    def wheel(modifiers: Int, rotation: Int) = console.peer.dispatchEvent(new MouseWheelEvent(console.peer,
      MouseEvent.MOUSE_WHEEL, 0, modifiers, 1, 1, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation))
    // Ctrl with one wheel step up grows the font by 2 points, and one step down shrinks it by 2;
    // without Ctrl the size stays.
    wheel(InputEvent.CTRL_MASK, -1)
    assertEquals(size + 2, console.font.getSize)
    wheel(InputEvent.CTRL_MASK, 1)
    wheel(InputEvent.CTRL_MASK, 1)
    assertEquals(size - 2, console.font.getSize)
    wheel(0, -1)
    assertEquals(size - 2, console.font.getSize)
  }
}
