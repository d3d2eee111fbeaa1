package dalririx.gui

import scala.swing.EditorPane

/**
 * Shows its HTML text, read-only.
 */
class HtmlPane extends EditorPane("text/html", "") {
  editable = false
}
