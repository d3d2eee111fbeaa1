/*
 * Plugs the console into Swing text: the kit creates a JyConsoleDocument for the console, and one
 * lazily built factory maps element names to views, so content runs get type-coloured
 * JyConsoleContentView instances.
 */
package dalririx.console

import javax.swing.text.StyledEditorKit
import javax.swing.text.LabelView
import javax.swing.text.ViewFactory
import javax.swing.text.Element
import javax.swing.text.View
import java.awt.Color
import javax.swing.text.BoxView

class JyConsoleEditorKit(val console: JythonConsole) extends StyledEditorKit {

  override def createDefaultDocument() = new JyConsoleDocument(console)
  
  lazy val viewFactory = new JyConsoleViewFactory(console)

  override def getViewFactory() = viewFactory
}

class JyConsoleViewFactory(val console: JythonConsole) extends ViewFactory {
  /**
   * Element names not matched here fall back to a plain LabelView.
   */
  override def create(elem: Element): View = elem.getName match {
    case "paragraph" => new JyConsoleParagraphView(elem, Color.BLUE)
    case "section" => new BoxView(elem, View.Y_AXIS)
    case "content" => new JyConsoleContentView(elem, console)
    case _ => new LabelView(elem)
  }
}
