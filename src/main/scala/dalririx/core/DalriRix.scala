package dalririx.core

import scala.swing.Swing

import dalririx.gui.MainWindow

/**
 * The start of the program.
 */
object DalriRix {

  var mainwindow: MainWindow = null

  def main(args: Array[String]): Unit = {
    Preferences.loadFromFile()
    Names.reloadNames
    Swing.onEDT {
      mainwindow = new MainWindow("")
      mainwindow.show()
    }
  }

  /**
   * Replaces the main window and its dialogs by new ones, so that every caption is read again in
   * the current language. The editor's text is kept.
   */
  def restart(): Unit = {
    Preferences.restarted = true
    Preferences.languageChanged = false
    Names.reloadNames
    val oldWindow = mainwindow
    mainwindow = new MainWindow(oldWindow.codeEditor.text)
    oldWindow.debugWindow.dispose()
    oldWindow.prefDialog.dispose()
    oldWindow.dispose()
    mainwindow.show()
  }
}
