package dalririx.core

import java.io.{File, FileInputStream, FileOutputStream}
import java.util.Properties

import scala.jdk.CollectionConverters._

/**
 * The user's settings. Loaded at start from Names.CONFIG_FILE in the user's home folder and
 * written back by saveToFile.
 */
object Preferences {

  var fontSize = 12
  var tabWidth = 4
  var savePreferences = true
  var useConcurrency = false
  var autoSave = false
  var extErrorDetection = true
  var useEvalInput = false
  var autoAddJars = false
  var extJavaImport = false
  var autoIndent = true
  var useOldDivision = true
  var turtleWinAuto = true
  // Not shown in the dialog; these come from the file only.
  var extDebugger = true
  var hideConcurrency = false
  var showLanguage = true
  var path = SysInfo.userPath
  /**
   * A code of Names.languagesMap, such as "en" or "de".
   */
  var language = "en"

  var languageChanged = false
  var restarted = false

  private val storedFields = List("fontSize", "tabWidth", "savePreferences", "useConcurrency", "autoSave",
    "extErrorDetection", "useEvalInput", "autoAddJars", "extJavaImport", "autoIndent", "useOldDivision",
    "turtleWinAuto", "extDebugger", "hideConcurrency", "showLanguage", "path", "language")

  /**
   * The display name of the current language, e.g. "English" for "en".
   */
  def getLanguage: String = Names.languagesMap.find(_._2 == language).map(_._1).getOrElse(language)

  def setLanguage(displayName: String): Unit =
    Names.languagesMap.get(displayName).foreach { code =>
      if (code != language) {
        language = code
        languageChanged = true
      }
    }

  def configFile = new File(System.getProperty("user.home"), Names.CONFIG_FILE)

  private def field(name: String) = {
    val f = getClass.getDeclaredField(name)
    f.setAccessible(true)
    f
  }

  def loadFromFile(): Unit = if (configFile.exists) {
    val props = new Properties
    val in = new FileInputStream(configFile)
    try props.load(in) finally in.close()
    for (name <- props.stringPropertyNames.asScala if storedFields.contains(name)) {
      val f = field(name)
      val value = props.getProperty(name)
      f.getType match {
        case java.lang.Integer.TYPE => f.setInt(this, value.toInt)
        case java.lang.Boolean.TYPE => f.setBoolean(this, value.toBoolean)
        case _ => f.set(this, value)
      }
    }
  }

  /**
   * With savePreferences off only that flag is written, so the next start uses the defaults.
   */
  def saveToFile(): Unit = {
    val props = new Properties
    for (name <- if (savePreferences) storedFields else List("savePreferences"))
      props.setProperty(name, field(name).get(this).toString)
    val out = new FileOutputStream(configFile)
    try props.store(out, Names.TITLE) finally out.close()
  }
}
