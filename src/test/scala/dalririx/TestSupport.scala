package dalririx

import java.nio.file.Files
import javax.swing.SwingUtilities

import dalririx.console.{JyConsoleDocument, JythonConsole}
import dalririx.core.DalriRix
import dalririx.gui.{DebugWindow, MainWindow}
import dalririx.jython.JythonInterpreter

/**
 * Starts the program once, as its user does, with its preferences in a temporary home folder.
 */
object TestSupport {

  System.setProperty("user.home", Files.createTempDirectory("dalririx-home").toString)

  def onEDT[T](op: => T): T =
    if (SwingUtilities.isEventDispatchThread) op
    else {
      var result: Option[T] = None
      SwingUtilities.invokeAndWait(() => result = Some(op))
      result.get
    }

  private lazy val started: Unit = {
    DalriRix.main(Array())
    onEDT(())
  }

  def mainWindow: MainWindow = {
    started
    DalriRix.mainwindow
  }

  /**
   * Waits up to ten seconds for a condition that another thread makes true.
   */
  def waitFor(condition: => Boolean): Boolean = {
    val end = System.currentTimeMillis + 10000
    while (!condition && System.currentTimeMillis < end) Thread.sleep(20)
    condition
  }

  def consoleText(console: JythonConsole): String = onEDT {
    val doc = console.peer.getDocument
    doc.getText(0, doc.getLength)
  }

  /**
   * Runs a program as the run button does and returns what it added to the console.
   */
  def runProgram(code: String, debugWindow: DebugWindow = null): String = {
    val console = mainWindow.console
    val before = consoleText(console).length
    onEDT(JythonInterpreter.run(code, console, debugWindow)).join()
    consoleText(console).drop(before)
  }

  /**
   * Types each line into the console followed by Enter, and returns what it added to the console.
   */
  def typeIntoConsole(lines: String*): String = {
    val console = mainWindow.console
    val before = consoleText(console).length
    onEDT {
      val doc = console.peer.getDocument.asInstanceOf[JyConsoleDocument]
      for (line <- lines) {
        doc.insertString(doc.getLength, line, null)
        doc.insertString(doc.getLength, "\n", null)
      }
    }
    consoleText(console).drop(before)
  }
}
