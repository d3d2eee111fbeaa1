/*
 * A Swing text pane that acts as a Jython console, built on a JEditorPane that can grow wider than
 * its viewport for horizontal scrolling. It has a cut/copy/paste/clear popup and changes font size
 * on Ctrl plus mouse wheel. All text changes go through the JyConsoleDocument held by the peer,
 * and evalParagraph passes code and this console to JythonInterpreter.eval. The editor kit and a
 * monospaced font are set at the end of the constructor, and gaining focus moves the caret to the
 * end of the document.
 */
package dalririx.console

import java.awt.Dimension
import javax.swing.{JEditorPane, JMenuItem, JPopupMenu, JViewport}

import scala.swing._
import scala.swing.event.FocusGained
import dalririx.jython.JythonInterpreter

class JythonConsole extends EditorPane {

  override lazy val peer: JEditorPane = new JEditorPane("text/plain", "") with SuperMixin {
    // to allow for scrolling
    override def getScrollableTracksViewportWidth = false
    // to set width
    override def getPreferredSize: Dimension = {
      // Width is the larger of the natural width plus 24 and the viewport width, so the pane fills
      // a wide viewport but grows past a narrow one: natural 500 in an 800 viewport gives 800,
      // natural 900 gives 924.
      val minSize = super.getPreferredSize
      getParent match {
        case p: JViewport => new Dimension(math.max(minSize.getWidth + 24,
                          p.getSize.getWidth).toInt, minSize.getHeight.toInt)
        case _ => minSize
      }
    }
    addMouseListener(new java.awt.event.MouseListener {
      override def mousePressed(e: java.awt.event.MouseEvent) {if (e.isPopupTrigger) showPopup(e)}
      override def mouseReleased(e: java.awt.event.MouseEvent) {if (e.isPopupTrigger) showPopup(e)}
      override def mouseClicked(e: java.awt.event.MouseEvent) {}
      override def mouseEntered(e: java.awt.event.MouseEvent) {}
      override def mouseExited(e: java.awt.event.MouseEvent) {}
    })
    addMouseWheelListener(new java.awt.event.MouseWheelListener {
      override def mouseWheelMoved(e: java.awt.event.MouseWheelEvent): Unit = {
        // Zooms only for Ctrl with no other modifier and unit scrolling, and wheel up (negative
        // rotation) enlarges; every other wheel event goes to the parent so the enclosing scroll
        // pane still scrolls.
        if (e.getModifiers == java.awt.event.InputEvent.CTRL_MASK &&
            e.getScrollType == java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL) {
          val rotValue = e.getWheelRotation
          if (rotValue < 0) increaseFontSize
          else if (rotValue > 0) decreaseFontSize
        }
        else if (getParent != null) getParent.dispatchEvent(e)
      }
    })
  }

  protected def increaseFontSize: Unit = {
    val f = peer.getFont
    val sz = f.getSize2D
    // Grows in steps of 2 while below 47, so 12 becomes 14; revalidate lets the layout use the
    // larger preferred size.
    if (sz < 47) {
      peer.setFont(f.deriveFont(sz + 2))
      revalidate
    }
  }

  protected def decreaseFontSize: Unit = {
    val f = peer.getFont
    val sz = f.getSize2D
    // Shrinks in steps of 2 while above 5, so 12 becomes 10.
    if (sz > 5) {
      peer.setFont(f.deriveFont(sz - 2))
      repaint
    }
  }

  private val clearAction = new Action("clear") {
    def apply() {clear}
  }

  protected val popupMenu: JPopupMenu = new JPopupMenu {
    add(new JMenuItem(new javax.swing.text.DefaultEditorKit.CutAction{putValue(javax.swing.Action.NAME, "cut")}))
    add(new JMenuItem(new javax.swing.text.DefaultEditorKit.CopyAction{putValue(javax.swing.Action.NAME, "copy")}))
    add(new JMenuItem(new javax.swing.text.DefaultEditorKit.PasteAction{putValue(javax.swing.Action.NAME, "paste")}))
    addSeparator
    add(new JMenuItem(clearAction.peer))
  }

  protected def showPopup(e: java.awt.event.MouseEvent): Unit = popupMenu.show(e.getComponent, e.getX, e.getY)

  /**
   * Throws ClassCastException if the peer's document is not a JyConsoleDocument.
   */
  private def consoleDocument = peer.getDocument.asInstanceOf[JyConsoleDocument]

  def evalInput = consoleDocument.evalInput

  def evalParagraph(expr: String, doc: JyConsoleDocument): Unit = JythonInterpreter.eval(expr, this)

  def newInput(): Unit = {
    this.repaint
    this.caret.position = consoleDocument.getLength
  }

  def addOutput(output: String): Unit = {
    // Drops empty output and output starting with ch.aplu.; for u'...' only the leading u is
    // removed, so u'abc' becomes 'abc'.
    if (output != "" && ! output.startsWith("ch.aplu.")) {
      if (output.startsWith("u'") && output.endsWith("'"))
        consoleDocument.addOutput(output.drop(1))
      else
        consoleDocument.addOutput(output)
    }
  }

  def addInfoText(text: String): Unit = consoleDocument.addInfoText(text)

  def addError(text: String): Unit = consoleDocument.addError(text)

  def clear = consoleDocument.clear

  listenTo(this)
  reactions += {
    case FocusGained(src, _, _) if src == this => newInput()
  }

  editorKit = new JyConsoleEditorKit(this)
  font = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, this.font.getSize)
}
