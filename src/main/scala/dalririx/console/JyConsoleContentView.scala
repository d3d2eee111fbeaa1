/*
 * Draws each run of console text with a colour chosen from the paragraph type recorded for the
 * run's start offset, and with the console's font when a console is given.
 */
package dalririx.console

import javax.swing.text.Element
import javax.swing.text.LabelView
import java.awt.Color
import JyConsoleContentView._

object JyConsoleContentView { lazy val navyBlue = new Color(153) }

class JyConsoleContentView(val elem: Element, val console: JythonConsole) extends LabelView(elem) {
  
  /**
   * The element's document must be a JyConsoleDocument, or the cast throws.
   */
  private def getParagraphType: JyConsoleParagraphType.Value = 
    elem.getDocument.asInstanceOf[JyConsoleDocument].getParagraphType(elem.getStartOffset)
  
  override def getForeground(): Color = getParagraphType match {
    case JyConsoleParagraphType.INFOTEXT => Color.blue
    case JyConsoleParagraphType.OUTPUT => navyBlue
    case _ => super.getForeground
  }
  
  override def getFont() = if (console == null) super.getFont else console.font

}
