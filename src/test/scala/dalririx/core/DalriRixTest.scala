/*
 * Drives the started program through its window: the toolbar and start text, and running the
 * editor's program with the run button. It also covers applying, saving and cancelling
 * preferences, switching the language and the version text. All tests share one started program
 * and one preference file in a temporary home folder, so a test puts back what it changes.
 */
package dalririx.core

import java.io.FileInputStream
import java.util.Properties
import javax.swing.JButton

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import dalririx.TestSupport._

class DalriRixTest {

  /**
   * Only JButton components count, so other toolbar components are skipped.
   */
  private def toolBarButtons = onEDT(mainWindow.toolBar.peer.getComponents.toList.collect { case b: JButton => b })

  @Test def startOpensTheMainWindowAndTheRunButtonRunsTheEditorsProgram(): Unit = {
    val window = mainWindow
    assertTrue(onEDT(window.visible))
    assertEquals(List("run", "debug", "pref"), toolBarButtons.map(_.getText))
    assertTrue(consoleText(window.console).startsWith("DalriRix [1.8 - August 2014]"))
    onEDT(window.codeEditor.text = "print 6*7")
    onEDT(toolBarButtons.head.doClick())
    // The program runs on a worker thread, so the test polls for the printed 42.
    assertTrue(waitFor(consoleText(window.console).endsWith("\n42\n")))
  }

  @Test def preferencesAreAppliedSavedAndCancelled(): Unit = {
    val window = mainWindow
    val dialog = window.prefDialog
    onEDT {
      dialog.show()
      assertTrue(dialog.extJavaImportBox.showing)
      dialog.tabWidthSpin.setValue(6)
      dialog.fontSizeSpin.setValue(16)
      dialog.applyBtn.doClick()
    }
    assertFalse(onEDT(dialog.visible))
    // Apply closes the dialog, and the new tab width reaches the open editor.
    assertEquals(6, onEDT(window.codeEditor.tabSize))
    // The next start reads the file back.
    Preferences.tabWidth = 4
    Preferences.fontSize = 12
    Preferences.loadFromFile()
    assertEquals(6, Preferences.tabWidth)
    assertEquals(16, Preferences.fontSize)

    onEDT {
      dialog.show()
      dialog.tabWidthSpin.setValue(3)
      // Close discards the spinner change, and reopening the dialog shows the stored value again.
      dialog.closeBtn.doClick()
    }
    assertEquals(6, Preferences.tabWidth)
    assertEquals(6, onEDT { dialog.show(); dialog.tabWidthSpin.getValue })

    // With savePreferences off only that flag is stored, so the next start uses the defaults.
    onEDT {
      dialog.savePrefsBox.selected = false
      dialog.applyBtn.doClick()
    }
    val stored = new Properties
    val in = new FileInputStream(new java.io.File(System.getProperty("user.home"), "dalririx.cfg"))
    try stored.load(in) finally in.close()
    assertEquals("{savePreferences=false}", stored.toString)

    // Restores the defaults and writes them, so later tests start from them.
    Preferences.savePreferences = true
    Preferences.tabWidth = 4
    Preferences.fontSize = 12
    Preferences.saveToFile()
  }

  @Test def choosingDeutschRestartsTheProgramInGerman(): Unit = {
    val oldWindow = mainWindow
    onEDT {
      oldWindow.codeEditor.text = "print 'kept'"
      oldWindow.prefDialog.show()
      // Applying a new language replaces the main window; mainWindow then returns the new one.
      oldWindow.prefDialog.languageBox.selection.item = "Deutsch"
      oldWindow.prefDialog.applyBtn.doClick()
    }
    val window = mainWindow
    assertNotSame(oldWindow, window)
    assertFalse(onEDT(oldWindow.visible))
    assertEquals("print 'kept'", onEDT(window.codeEditor.text))
    assertEquals("Abbrechen", onEDT(window.prefDialog.closeBtn.text))
    assertEquals("Schritt", onEDT(window.debugWindow.singleStepBtn.text))
    assertEquals("Programm ausführen (F5)", toolBarButtons.head.getToolTipText)
    assertTrue(consoleText(window.console).linesIterator.next().endsWith("] R"))

    // Switching back to English restores the captions for the other tests.
    onEDT {
      window.prefDialog.show()
      window.prefDialog.languageBox.selection.item = "English"
      window.prefDialog.applyBtn.doClick()
    }
    assertEquals("Cancel", onEDT(mainWindow.prefDialog.closeBtn.text))
  }

  @Test def versionTextNamesTitleDateJythonAndApluVersions(): Unit = {
    mainWindow
    val lines = Names.VERSIONTEXT.split("\n")
    assertTrue(lines(0).startsWith("DalriRix [1.8 - August 2014]"))
    assertTrue(lines(1).startsWith(" -> Jython 2.7.4"))
    assertEquals(" -> Aplu Turtle 0.0 (stand-in) / GPanel 0.0 (stand-in)", lines(2))
  }
}
