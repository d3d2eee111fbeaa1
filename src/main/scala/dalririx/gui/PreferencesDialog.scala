/*
 * A frame that edits the global Preferences. show() copies the current preferences into spinners,
 * check boxes and the language combo box. OK copies them back, saves them to file and repaints the
 * main window. Cancel just closes, and the next show reloads the stored values, so the dialog can
 * be built once and opened repeatedly. The concurrency and language controls are laid out and
 * written back only when their Preferences flags allow it.
 */
package dalririx.gui

import java.awt.Dimension

import javax.swing.{SpinnerNumberModel, JSpinner}
import dalririx.core.{Names, Preferences, DalriRix}

import scala.swing.event.ButtonClicked
import scala.swing.{BoxPanel, Button, CheckBox, ComboBox, Component, Label, Orientation, Swing}

/**
  * The Preferences Dialog.
  */
class PreferencesDialog(val mainwindow: TJFrame) extends TJFrame {
  val applyBtn = new Button(Names.OK)
  val closeBtn = new Button(Names.CANCEL)

  /**
   * Font size runs from 8 to 48 in steps of 2. The starting value is read once here, and
   * updateDialog resets it each time the dialog is shown.
   */
  val fontSizeSpin = new JSpinner(new SpinnerNumberModel(Preferences.fontSize, 8, 48, 2))
  val fontSizeBox = Component.wrap(fontSizeSpin)
  // Caps the wrapped spinner so the horizontal row does not stretch it across the dialog's full
  // width.
  fontSizeBox.maximumSize = new Dimension(96, 32)

  /**
   * Tab width runs from 2 to 8 in steps of 1.
   */
  val tabWidthSpin = new JSpinner(new SpinnerNumberModel(Preferences.tabWidth, 2, 8, 1))
  val tabWidthBox = Component.wrap(tabWidthSpin)
  tabWidthBox.maximumSize = new Dimension(96, 32)

  val savePrefsBox = new CheckBox(Names.SAVEPREFERENCES)
  val autoSaveBox = new CheckBox(Names.AUTOSAVEFILES)
  val runConcurBox = new CheckBox(Names.RUNCONCURRENTLY)
  val extErrorBox = new CheckBox(Names.EXTERRORDETECTION)
  val useEvalInputBox = new CheckBox(Names.USEEVALINPUT)
  val autoAddJarBox = new CheckBox(Names.ADDJARPATH)
  val extJavaImportBox = new CheckBox(Names.EXTJAVAIMPORT)
  val autoIndentBox = new CheckBox(Names.AUTOINDENT)
  val useOldDivBox = new CheckBox(Names.USEOLDDIV)
  val autoTurtleBox = new CheckBox(Names.AUTOTURTLESIZE)

  savePrefsBox.tooltip = Names.btn_tooltips("saveprefs")
  autoSaveBox.tooltip = Names.btn_tooltips("autosave")
  runConcurBox.tooltip = Names.btn_tooltips("runconcur")
  extErrorBox.tooltip = Names.btn_tooltips("exterrors")
  useEvalInputBox.tooltip = Names.btn_tooltips("evalinput")
  autoAddJarBox.tooltip = Names.btn_tooltips("addjarpath")
  extJavaImportBox.tooltip = Names.btn_tooltips("extjavaimport")
  autoIndentBox.tooltip = Names.btn_tooltips("autoindent")
  useOldDivBox.tooltip = Names.btn_tooltips("useolddiv")
  autoTurtleBox.tooltip = Names.btn_tooltips("autoturtlesize")

  /**
   * The choices are the keys of Names.languagesMap. Left alignment lines the box up with the other
   * rows of the vertical panel.
   */
  val languageBox: ComboBox[String] = new ComboBox[String](Names.languagesMap.keys.toList) {
    xLayoutAlignment = 0.0
    maximumSize = new Dimension(96, 32)
  }

  title = Names.PREFERENCES

  contents = new BoxPanel(Orientation.Vertical) {
    border = Swing.EmptyBorder(4)

    contents += new BoxPanel(Orientation.Horizontal) {
      xLayoutAlignment = 0.0
      contents += new Label(Names.FONTSIZE)
      contents += Swing.HStrut(24)
      contents += fontSizeBox
      contents += Swing.HGlue
    }
    contents += Swing.VStrut(4)
    contents += new BoxPanel(Orientation.Horizontal) {
      xLayoutAlignment = 0.0
      contents += new Label(Names.TABWIDTH)
      contents += Swing.HStrut(24)
      contents += tabWidthBox
      contents += Swing.HGlue
    }
    contents += Swing.VStrut(4)
    contents += savePrefsBox
    contents += autoSaveBox
    contents += extErrorBox
    contents += useEvalInputBox
    contents += useOldDivBox
    contents += autoIndentBox
    contents += autoAddJarBox
    contents += extJavaImportBox
    contents += autoTurtleBox
    // Added only when concurrency is not hidden. updateValues checks the same flag, so a hidden
    // box never overwrites useConcurrency.
    if (!Preferences.hideConcurrency) contents += runConcurBox

    // Shown only when showLanguage is set, the same flag that guards setLanguage in updateValues.
    if (Preferences.showLanguage) {
      contents += Swing.VStrut(4)
      contents += new Label(Names.GUI_LANGUAGE)
      contents += Swing.VStrut(2)
      contents += languageBox
    }
    contents += Swing.VStrut(8)
    contents += new BoxPanel(Orientation.Horizontal) {
      xLayoutAlignment = 0.0
      contents += Swing.HGlue
      contents += applyBtn
      contents += Swing.HStrut(4)
      contents += closeBtn
      contents += Swing.HGlue
    }

  }
  listenTo(applyBtn, closeBtn)
  reactions += {
    // OK closes the dialog first, then stores the values and repaints the main window. If the
    // language changed, the whole application restarts.
    case ButtonClicked(btn) =>
      if (btn == applyBtn) {
        close()
        updateValues
        mainwindow.invalidate()
        if (Preferences.languageChanged)
          DalriRix.restart()
      }
      if (btn == closeBtn) close()
  }

  /**
   * Reloads the controls from Preferences before the dialog appears, so edits dropped with Cancel
   * do not show up again.
   */
  override def show(): Unit = {
    updateDialog
    super.show()
  }

  def updateDialog: Unit = {
    fontSizeSpin.setValue(Preferences.fontSize)
    tabWidthSpin.setValue(Preferences.tabWidth)
    savePrefsBox.selected = Preferences.savePreferences
    runConcurBox.selected = Preferences.useConcurrency
    autoSaveBox.selected = Preferences.autoSave
    languageBox.selection.item = Preferences.getLanguage
    extErrorBox.selected = Preferences.extErrorDetection
    useEvalInputBox.selected = Preferences.useEvalInput
    autoAddJarBox.selected = Preferences.autoAddJars
    extJavaImportBox.selected = Preferences.extJavaImport
    autoIndentBox.selected = Preferences.autoIndent
    useOldDivBox.selected = Preferences.useOldDivision
    autoTurtleBox.selected = Preferences.turtleWinAuto
  }

  def updateValues: Unit = {
    // Both spinners use integer number models, so getValue returns an Integer and the cast holds.
    Preferences.fontSize = fontSizeSpin.getValue.asInstanceOf[Int]
    Preferences.tabWidth = tabWidthSpin.getValue.asInstanceOf[Int]
    Preferences.savePreferences = savePrefsBox.selected
    if (!Preferences.hideConcurrency)
      Preferences.useConcurrency = runConcurBox.selected
    Preferences.autoSave = autoSaveBox.selected
    Preferences.extErrorDetection = extErrorBox.selected
    Preferences.useEvalInput = useEvalInputBox.selected
    Preferences.autoAddJars = autoAddJarBox.selected
    Preferences.extJavaImport = extJavaImportBox.selected
    Preferences.autoIndent = autoIndentBox.selected
    Preferences.useOldDivision = useOldDivBox.selected
    Preferences.turtleWinAuto = autoTurtleBox.selected
    if (Preferences.showLanguage)
      Preferences.setLanguage(languageBox.selection.item)
    // Saves only after every field has been set, so the file gets the complete new state.
    Preferences.saveToFile()
    // The tab width is pushed into the open editor directly. The other values are only stored
    // here.
    DalriRix.mainwindow.codeEditor.tabSize = Preferences.tabWidth
  }
}
