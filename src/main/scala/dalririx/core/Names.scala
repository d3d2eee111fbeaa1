/*
 * Supplies the user-interface captions and the version texts for the program. reloadNames loads
 * the captions for the current Preferences.language into namesMap. getName looks a key up there
 * and gives back the key itself when it is absent. The title and version logic compares results
 * against their keys to tell which entries the file lacks. VERSIONTEXT combines the built-in or
 * file-given version with versions read at run time from Jython and the turtle and GPanel classes,
 * and building it stores numeric versions in VERSION_JYTHON and VERSION_APLU.
 */
package dalririx.core

/**
  * Contains all static names and descriptions.
  */
object Names {

  private final val _VERSION = "1.8"
  private final val _VERSIONDATE = "August 2014"
  /**
   * Stays 0 until VERSIONTEXT has run GetJythonVersion with a 2.x Jython; then holds
   * major*100+minor, e.g. 207 for "2.7.0".
   */
  var VERSION_JYTHON = 0
  /**
   * Stays 0 until VERSIONTEXT has run GetApluVersion and both the turtle and GPanel versions could
   * be read.
   */
  var VERSION_APLU = 0

  final val PYTHON_REF_FILE = "PythonRef_"
  final val LICENSE_FILENAME = "License_"
  final val CONFIG_FILE = "dalririx.cfg"
  final val LANG_DEF_FILE = "captions_"
  final val ERROR_DEF_FILE = "errors_"

  /**
   * Empty until reloadNames runs, so until then every caption accessor returns its own key.
   */
  private var namesMap = collection.mutable.Map[String, String]()

  /**
   * Maps the language name shown to the user to the code used in file names such as
   * captions_<code>.txt.
   */
  var languagesMap = collection.mutable.Map("Deutsch" -> "de", "English" -> "en")

  /**
   * Falls back to "DalriRix" when the captions file has no TITLE entry.
   */
  def TITLE = {
    val result = getName("TITLE");
    if (result != "TITLE") result else "DalriRix"
  }

  /**
   * The captions file's VERSION is used only together with a custom TITLE; the default title
   * always reports the built-in version.
   */
  def VERSION = {
    val result = getName("VERSION");
    if (result != "VERSION" && TITLE != "DalriRix") result else _VERSION
  }

  /**
   * Unlike VERSION, this checks only whether VERSION exists: if it does, VERSIONINFO is used or ""
   * when that is missing, otherwise the built-in date.
   */
  def VERSIONDATE = {
    if (getName("VERSION") != "VERSION") {
      val result = getName("VERSIONINFO")
      if (result != "VERSIONINFO") result else ""
    } else _VERSIONDATE
  }

  /**
   * An empty date leaves out the " - " separator as well.
   */
  private def getVersionDate = if (VERSIONDATE != "") " - " + VERSIONDATE else ""

  /**
   * A custom-titled build also shows the underlying DalriRix version on its own line.
   */
  private def getDalriRixInfo =
    if (TITLE != "DalriRix") "\n -> DalriRix " + _VERSION + " - " + _VERSIONDATE else ""

  def FULL_TITLE = TITLE + " [" + VERSION + "]"

  /**
   * Each evaluation calls GetJythonVersion and GetApluVersion, which set VERSION_JYTHON and
   * VERSION_APLU as a side effect.
   */
  def VERSIONTEXT = TITLE + " [" + VERSION + getVersionDate + "]" +
    GetSupplementalInfo  + getDalriRixInfo +
    "\n -> Jython " + GetJythonVersion +
    "\n -> Aplu " + GetApluVersion + "\n"

  /**
   * For language "de" this gives "License_de.html".
   */
  def LICENSE_FILE = LICENSE_FILENAME + Preferences.language + ".html"

  /**
   * A missing key makes the map throw; the catch turns that into the key itself, e.g.
   * getName("OK") gives "OK" when the file has no OK entry.
   */
  def getName(s: String) = try {
    namesMap(s)
  } catch {
    case ex: Throwable => s
  }

  def EDITOR = getName("EDITOR")

  def CONSOLE = getName("CONSOLE")

  def REFERENCE = getName("REFERENCE")

  def PREFERENCES = getName("PREFERENCES")

  def LICENSE = getName("LICENSE")

  def QUERY_INSTALL = getName("QUERY_INSTALL")

  def APPLY = getName("APPLY")

  def CLOSE = getName("CLOSE")

  def OK = getName("OK")

  def CANCEL = getName("CANCEL")

  def FIND = getName("FIND")

  def FONTSIZE = getName("FONTSIZE")

  def TABWIDTH = getName("TABWIDTH")

  def SAVEPREFERENCES = getName("SAVEPREFERENCES")

  def RUNCONCURRENTLY = getName("RUNCONCURRENTLY")

  def AUTOSAVEFILES = getName("AUTOSAVEFILES")

  def EXTERRORDETECTION = getName("EXTERRORDETECTION")

  def USEEVALINPUT = getName("USEEVALINPUT")

  def EXTJAVAIMPORT = getName("EXTJAVAIMPORT")

  def ADDJARPATH = getName("ADDJARPATH")

  def GUI_LANGUAGE = getName("GUI_LANGUAGE")

  def AUTOINDENT = getName("AUTOINDENT")

  def USEOLDDIV = getName("USEOLDDIV")

  def AUTOTURTLESIZE = getName("AUTOTURTLESIZE")

  def TITLE_CONFIRM = getName("TITLE_CONFIRM")

  def TITLE_MESSAGE = getName("TITLE_MESSAGE")

  def TITLE_INPUT = getName("TITLE_INPUT")

  def TITLE_INPUT_STRING = getName("TITLE_INPUT_STRING")

  def TEXT_INPUT_STRING = getName("TEXT_INPUT_STRING")

  def TITLE_INPUT_FLOAT = getName("TITLE_INPUT_FLOAT")

  def TEXT_INPUT_FLOAT = getName("TEXT_INPUT_FLOAT")

  def TITLE_INPUT_INT = getName("TITLE_INPUT_INT")

  def TEXT_INPUT_INT = getName("TEXT_INPUT_INT")

  def ERROR_INVALID_INPUT = getName("ERROR_INVALID_INPUT")

  def ERROR_INVALID_OUTPUT = getName("ERROR_INVALID_OUTPUT")

  def PYTHONFILES = getName("PYTHONFILES")

  def QUERY_SAVE = getName("QUERY_SAVE")

  def QUERY_OVERWRITE = getName("QUERY_OVERWRITE")

  def ERROR_NOFILE = getName("ERROR_NOFILE")

  def SAVE_BEFORE_RUNNING = getName("SAVE_BEFORE_RUNNING")

  def PROGRAM_RUNNING = getName("PROGRAM_RUNNING")

  def NO_PROGRAM_RUNNING = getName("NO_PROGRAM_RUNNING")

  def ERROR_CANNOT_ABORT = getName("ERROR_CANNOT_ABORT")

  def DEBUGWINDOW = getName("DEBUGWINDOW")

  def VARIABLES = getName("VARIABLES")

  def DEBUG_FUNCTIONS = getName("DEBUG_FUNCTIONS")

  def DEBUG_CLASSES = getName("DEBUG_CLASSES")

  def CALLSTACK = getName("CALLSTACK")

  def DEBUG_SPEED = getName("DEBUG_SPEED")

  def DEBUG_SLOW = getName("DEBUG_SLOW")

  def DEBUG_FAST = getName("DEBUG_FAST")

  def DEBUG_PAUSE = getName("DEBUG_PAUSE")

  def DEBUG_CONTINUE = getName("DEBUG_CONTINUE")

  def DEBUG_STEP = getName("DEBUG_STEP")

  def DEBUG_LOCALS = getName("DEBUG_LOCALS")

  def DEBUG_GLOBALS = getName("DEBUG_GLOBALS")

  def ERROR = getName("ERROR")

  def ERROR_FORGOTTEN_PAREN = getName("ERROR_FORGOTTEN_PAREN")

  def ERROR_INVALID_FUNCTION = getName("ERROR_INVALID_FUNCTION")

  /**
   * Maps a toolbar command to its tooltip caption; an unknown command gives "" rather than a key.
   */
  def btn_tooltips(cmd: String) = cmd match {
    case "new" => getName("TOOLTIP_NEW")
    case "open" => getName("TOOLTIP_OPEN")
    case "save" => getName("TOOLTIP_SAVE")
    case "saveas" => getName("TOOLTIP_SAVEAS")
    case "run" => getName("TOOLTIP_RUN")
    case "runsel" => getName("TOOLTIP_RUNSEL")
    case "stop" => getName("TOOLTIP_STOP")
    case "pause" => getName("TOOLTIP_PAUSE")
    case "singlestep" => getName("TOOLTIP_SINGLESTEP")
    case "debug" => getName("TOOLTIP_DEBUG")
    case "pref" => getName("TOOLTIP_PREF")
    case "saveprefs" => getName("TOOLTIP_SAVE_PREFS")
    case "autosave" => getName("TOOLTIP_AUTOSAVE")
    case "runconcur" => getName("TOOLTIP_RUN_CONCURRENTLY")
    case "exterrors" => getName("TOOLTIP_EXT_ERRORS")
    case "evalinput" => getName("TOOLTIP_USE_EVAL_INPUT")
    case "addjarpath" => getName("TOOLTIP_ADD_JAR_PATH")
    case "extjavaimport" => getName("TOOLTIP_EXT_JAVA_IMPORT")
    case "autoindent" => getName("TOOLTIP_AUTO_INDENT")
    case "useolddiv" => getName("TOOLTIP_USE_OLD_DIVISION")
    case "autoturtlesize" => getName("TOOLTIP_AUTO_TURTLE_SIZE")
    case _ => ""
  }

  def splashMessage = {
    "<html><body><h1>TigerJython</h1>" +
      "<p><i>Version " + VERSION + ", " + VERSIONDATE + "</i>" + "</p>" +
      "<p>DalriRix is being started. This may take a while.<br/>Please wait.</p>" +
      "<p>DalriRix wird gestartet. Das kann einen Moment dauern.<br/>Bitte habe etwas Geduld.</p>" +
      "</body></html>"
  }

  /**
   * Replaces the whole map, so entries from the previous language do not carry over;
   * Preferences.language must be set before this is called.
   */
  def reloadNames: Unit = {
    val filename = LANG_DEF_FILE + Preferences.language + ".txt"
    namesMap = MapFileParser.loadResFile(filename)
  }

  /**
   * Reads the leading digits as major and, after skipping one separator, the next digits as minor,
   * e.g. "2.7.1" gives 2*100+7 = 207; a part without digits makes toInt throw
   * NumberFormatException.
   */
  private def extractVersion(s: String) = {
    val major = s.takeWhile(_.isDigit).toInt
    val minor = s.dropWhile(_.isDigit).drop(1).takeWhile(_.isDigit).toInt
    major * 100 + minor
  }

  private def GetSupplementalInfo = {
    // Appends " R" to the version text when Preferences reports a restart.
    if (Preferences.restarted) " R" else ""
  }

  private def GetJythonVersion = {
    try {
      import org.python.Version;
      // Only the first line of Jython's version string is kept.
      val result = Version.getVersion.takeWhile(_ != '\n')
      // Only a 2.x version is encoded; for others the text is still returned but VERSION_JYTHON
      // keeps its value.
      if (result.startsWith("2.")) VERSION_JYTHON = extractVersion(result)
      result
    } catch {
      // A failure, including extractVersion throwing on an unexpected format, gives the
      // placeholder text.
      case ex: Throwable =>
        "[Unknown Version]";
    }
  }

  private def GetApluVersion = {

    def getTurtleVersion =
      try {
        ch.aplu.turtle.Turtle.version
      }
      catch {
        case e: Throwable =>
          "[Unknown Version]";
      }

    // A missing GPanel class or method gives "", as a failing call does.
    def getGPanelVersion = try {
      // Looked up by reflection, so the GPanel class need not be present at compile time.
      val m = Class.forName("ch.aplu.util.GPanel").getMethod("getVersion");
      // Only a static getVersion is invoked, with null as the receiver.
      if (java.lang.reflect.Modifier.isStatic(m.getModifiers)) {
        try {
          m.invoke(null).asInstanceOf[String];
        } catch {
          case e: Throwable => ""
        }
      }
      else ""
    } catch {
      case e: Throwable => ""
    }

    val ver_turtle = getTurtleVersion
    val ver_gpanel = getGPanelVersion
    // The numeric version is set only when the turtle version starts with a digit and GPanel
    // returned a version.
    if (ver_turtle(0).isDigit &&  ver_gpanel != "")
      // Takes the lower of the two encodings, e.g. "2.3" and "2.10" give min(203, 210) = 203.
      VERSION_APLU = scala.math.min(extractVersion(ver_turtle), extractVersion(ver_gpanel))
    // With no GPanel version only the turtle part is shown.
    if (ver_gpanel == "") "Turtle " + ver_turtle
    else
      "Turtle " + ver_turtle + " / GPanel " + ver_gpanel
  }

  private def GetJILVersion = {
    dalririx.jil.JILUtils.getVersion
  }
}
