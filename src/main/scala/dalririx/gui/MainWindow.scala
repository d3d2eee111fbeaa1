/*
 * Builds the window around one editor and one console. The run button hands the editor's current
 * text, the console and the debug window to JythonInterpreter.run. The first edit after
 * construction stars the title.
 */
package dalririx.gui

import java.awt.Dimension

import scala.swing.{BorderPanel, Orientation, ScrollPane, SplitPane}
import dalririx.console.JythonConsole
import dalririx.core.Names
import dalririx.jython.JythonInterpreter

/**
 * The main window: a toolbar, the editor above the console. Closing it ends the program.
 */
class MainWindow(editorText: String) extends TJFrame {

  title = Names.FULL_TITLE

  val codeEditor = new SyntaxTextArea
  codeEditor.text = editorText
  // Setting the text above already marked the editor modified, before this window listens to it;
  // resetting the flag lets the user's first real edit publish ModifiedChanged and star the title.
  codeEditor.modified = false

  val console = new JythonConsole
  val debugWindow = new DebugWindow(this)
  val prefDialog = new PreferencesDialog(this)

  val toolBar = new ToolBar
  toolBar.addButton("run", "F5") { JythonInterpreter.run(codeEditor.text, console, debugWindow) }
  toolBar.addButton("debug", "") { debugWindow.show() }
  toolBar.addButton("pref", "") { prefDialog.show() }

  contents = new BorderPanel {
    layout(toolBar) = BorderPanel.Position.North
    layout(new SplitPane(Orientation.Horizontal, new RScrollPane(codeEditor), new ScrollPane(console) {
      preferredSize = new Dimension(800, 220)
    }) { resizeWeight = 0.7 }) = BorderPanel.Position.Center
  }

  focusComponent = codeEditor
  console.addInfoText(Names.VERSIONTEXT)

  listenTo(codeEditor)
  reactions += {
    case ModifiedChanged(_) => title = "*" + Names.FULL_TITLE
  }

  override def closeOperation(): Unit = sys.exit(0)
}
