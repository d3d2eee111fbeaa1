package dalririx.gui

import javax.swing.event.{DocumentEvent, DocumentListener}
import org.fife.ui.rsyntaxtextarea.{RSyntaxTextArea, SyntaxConstants}

import scala.swing.Component
import dalririx.core.Preferences

/**
 * The program editor: Python highlighting, font size, tab width and auto-indent from Preferences.
 * Publishes ModifiedChanged when its text first changes.
 */
class SyntaxTextArea extends Component {

  override lazy val peer: RSyntaxTextArea = new RSyntaxTextArea(22, 80) with SuperMixin {
    setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_PYTHON)
    // The error pre-check counts only spaces as indentation.
    setTabsEmulated(true)
    setTabSize(Preferences.tabWidth)
    setAutoIndentEnabled(Preferences.autoIndent)
    setFont(getFont.deriveFont(Preferences.fontSize.toFloat))
  }

  var modified = false

  peer.getDocument.addDocumentListener(new DocumentListener {
    def insertUpdate(e: DocumentEvent): Unit = setModified()
    def removeUpdate(e: DocumentEvent): Unit = setModified()
    def changedUpdate(e: DocumentEvent): Unit = {}
  })

  private def setModified(): Unit = if (!modified) {
    modified = true
    publish(new ModifiedChanged(this))
  }

  def text: String = peer.getText

  def text_=(s: String): Unit = peer.setText(s)

  def tabSize: Int = peer.getTabSize

  def tabSize_=(n: Int): Unit = peer.setTabSize(n)
}
