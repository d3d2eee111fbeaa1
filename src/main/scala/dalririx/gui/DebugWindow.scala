/*
 * Shows the running Jython program's variables and functions as HTML in two tabs, with a speed
 * slider and optional pause and step buttons. updateContents takes a PyFrame and reads the fast
 * locals of its code. It also reads the locals mapping found by walking back through the frames.
 * Each value is formatted through doMakeEntry and itemToString, then sorted into the functions
 * pane or the variables pane. valuesMap keeps the last rendered text per name, so a changed value
 * is wrapped in em and highlighted; clear resets it. The slider and buttons write straight into
 * JythonInterpreter's debugSpeed, pause and singleStep state.
 */
package dalririx.gui

import dalririx.core.Preferences

import scala.swing._
import swing.event._
import javax.swing.ImageIcon
import dalririx.jython.JythonInterpreter

import scala.collection.mutable
import org.python.core._

import dalririx.core.Names

import collection.JavaConverters._

/**
 * mainwindow is used only in show, to place and size this window the first time it opens.
 */
class DebugWindow(val mainwindow: TJFrame) extends TJFrame {

  /**
   * Range 1 to 10, starting at 6, with text labels only at 1 and 9; each move is copied to
   * JythonInterpreter.debugSpeed by the reactions below.
   */
  val speedSlider = new Slider() {
    xLayoutAlignment = 0.0;
    min = 1; max = 10; majorTickSpacing = 1; paintTicks = true; paintLabels = true; value = 6
    labels = mutable.Map(1 -> new Label(Names.DEBUG_SLOW), 9 -> new Label(Names.DEBUG_FAST))
  }

  val variablesPane = new HtmlPane {
    minimumSize = new java.awt.Dimension(250, 240)
    preferredSize = minimumSize
  }

  val functionsPane = new HtmlPane {
    minimumSize = new java.awt.Dimension(250, 240)
    preferredSize = minimumSize
  }

  val moduleName = new Label("-") {xLayoutAlignment = 0.0}

  val pauseBtn = new Button(Names.DEBUG_PAUSE)
  val singleStepBtn = new Button(Names.DEBUG_STEP)

  val img_source = "META-INF/images/btnimg_"

  /**
   * Builds the resource path from img_source, so "pause" becomes
   * META-INF/images/btnimg_pause_small.png; if the resource is missing, the button keeps its
   * current icon.
   */
  def loadIcon(btn: Button, name: String) {
    val imageURL = this.getClass.getClassLoader.getResource(img_source + name + "_small.png")
    if (imageURL != null) btn.icon = new ImageIcon(imageURL, btn.text)
  }

  loadIcon(pauseBtn, "pause")
  loadIcon(singleStepBtn, "step")
  /**
   * Makes the pause button match JythonInterpreter.pauseFlag: while paused it offers continue with
   * the run icon, otherwise pause with the pause icon.
   */
  def updateButtons {
    if (JythonInterpreter.pauseFlag) {
      pauseBtn.text = Names.DEBUG_CONTINUE
      loadIcon(pauseBtn, "run")
    } else {
      pauseBtn.text = Names.DEBUG_PAUSE
      loadIcon(pauseBtn, "pause")
    }
  }

  contents = new BoxPanel(Orientation.Vertical) {
    contents += new Label(Names.DEBUG_SPEED) {xLayoutAlignment = 0.0}
    contents += Swing.VStrut(2)
    contents += speedSlider
    // The pause and step buttons are only laid out when extDebugger is set, though they are
    // listened to either way.
    if (Preferences.extDebugger) {
      contents += new BoxPanel(Orientation.Horizontal) {
        xLayoutAlignment = 0.0
        contents += Swing.HGlue
        contents += pauseBtn
        contents += singleStepBtn
        contents += Swing.HGlue
      }
    }
    contents += Swing.VStrut(2)
    contents += moduleName
    contents += Swing.VStrut(4)

    contents += new TabbedPane {
      xLayoutAlignment = 0.0
      pages += new TabbedPane.Page(Names.VARIABLES, new ScrollPane(variablesPane))
      pages += new TabbedPane.Page(Names.DEBUG_FUNCTIONS, new ScrollPane(functionsPane))
    }
  }

  title = Names.DEBUGWINDOW

  listenTo(speedSlider, pauseBtn, singleStepBtn)
  reactions += {
    case ValueChanged(_) => JythonInterpreter.debugSpeed = speedSlider.value
    // Any button click ends with updateButtons, so the pause button text follows the interpreter's
    // state after a toggle.
    case ButtonClicked(btn) =>
      if (btn == pauseBtn) JythonInterpreter.togglePause
      if (btn == singleStepBtn) JythonInterpreter.singleStep = true
      updateButtons
  }

  /**
   * Set on every updateContents call; while true, hasChanged reports no change and records
   * nothing, so the final display has no highlights.
   */
  private var _programEnded = false

  private var valuesMap = mutable.Map[String, String]()

  /**
   * True for an unseen name or a different value, and only then stores the value: x "1" gives
   * true, "1" again false, then "2" true.
   */
  private def hasChanged(name: String, value: String): Boolean =
    if (_programEnded) false
    else
      (if (valuesMap contains name) valuesMap(name) != value else true) && {valuesMap += name -> value; true}

  private def itemToString(item: PyObject): String = {
    // The type name is the text between the first pair of single quotes in the type's string, e.g.
    // "<type 'list'>" gives "list".
    val itemType = item.getType.toString.split("'")(1)
    itemType match {
      case "function" | "reflectedfunction" =>
        "&lt;&lt;function&gt;&gt;"
      case "list" =>
        // Elements are rendered recursively and joined with ", ", and the leading separator is
        // dropped; an empty list gives "[]".
        val itemList = item.asInstanceOf[PyList].getArray;
        var itemText = ""
        if (itemList.length > 0) {
          for (entry <- itemList) {
            itemText += ", " + itemToString(entry);
          }
          itemText = itemText.drop(2)
        }
        "[" + itemText + "]"
      case "xrange" =>
        try {
          val xrangeItem = item.asInstanceOf[PyXRange];
          val length = xrangeItem.__len__()
          // A range longer than three shows its first three items and its last, so xrange(10)
          // shows 0, 1, 2, ..., 9; any exception falls back to the plain italic string.
          if (length > 3)
            "[<i class=\"int\">%s</i>, <i class=\"int\">%s</i>, <i class=\"int\">%s</i>, ..., <i class=\"int\">%s</i>] <tt>[xrange]</tt>".format(
              xrangeItem.__getitem__(0).toString, xrangeItem.__getitem__(1).toString, xrangeItem.__getitem__(2).toString, xrangeItem.__getitem__(length - 1).toString)
          else length match {
            case 0 => "[] <tt>[xrange]</tt>"
            case 1 => "[<i class=\"int\">%s</i>] <tt>[xrange]</tt>".format(xrangeItem.__getitem__(0).toString)
            case 2 => "[<i class=\"int\">%s</i>, <i class=\"int\">%s</i>] <tt>[xrange]</tt>".format(xrangeItem.__getitem__(0).toString, xrangeItem.__getitem__(1).toString)
            case 3 => "[<i class=\"int\">%s</i>, <i class=\"int\">%s</i>,<i class=\"int\">%s</i>] <tt>[xrange]</tt>".format(xrangeItem.__getitem__(0).toString, xrangeItem.__getitem__(1).toString, xrangeItem.__getitem__(2).toString)
            case _ => "<i>" + item.toString + "</i>"
          }
        } catch {
          case _: Throwable => "<i>" + item.toString + "</i>"
        }

      case "dict" =>
        val itemDict = item.asInstanceOf[PyDictionary]
        val keys = itemDict.keys.getArray
        var itemText = ""
        if (keys.length > 0) {
          for (key <- keys) {
            val value = itemDict.get(key)
            itemText += ", " + itemToString(key) + ":&nbsp;" + itemToString(value)
          }
          itemText = itemText.drop(2)
        }
        "{ " + itemText + " }"
      // The text is escaped, so the HTML pane shows '<', '>' and '&' as they are.
      case "str" =>
        "<i class=\"" + itemType + "\">\"" + item.toString.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "\"</i>"
      case "int" | "float" | "bool" =>
        "<i class=\"" + itemType + "\">" + item.toString + "</i>"
      // A string containing '<' would be read as HTML, so it is replaced by the escaped type name
      // instead.
      case _ =>
        val txt = item.toString;
        if (txt.contains('<'))
          "&lt;&lt;"+itemType+"&gt;&gt;"
        else
          "<i>"+txt+"</i>"
    }
  }

  /**
   * When frame is null, only the program-end flag is updated and both panes keep their old text.
   */
  def updateContents(frame: PyFrame, programEnd: Boolean = false) {

    _programEnded = programEnd

    // Walks up the frame chain to the first frame that has locals
    def getLocals(f: PyFrame): PyObject =
      // Returns null when no frame in the chain has locals.
      if (f.f_locals != null || f.f_back == null) f.f_locals else getLocals(f.f_back)

    if (frame == null) return

    var functionsList: List[String] = Nil
    var localsList: List[String] = Nil
    var localVariables: List[String] = Nil

    def isHiddenName(s: String): Boolean = s match {
      case "JythonUtils" => true
      case "Enum" => true
      case "enum" => true
      case "JEnum" => true
      case _ => false
    }

    // Returns the HTML entry paired with a flag that sends it to the functions pane; a null value
    // is shown as "= ?".
    def makeEntry(name: String, item: PyObject) =
      if (item != null) doMakeEntry("<b>" + name + "</b>", item)
      else ("<b>" + name + "</b> = ?", false)

    // Keeps only the text after the last dot, e.g. "java.lang.String" becomes "String".
    def cutPrefix(s: String) =
      if (s contains ".") {
        val idx = s.lastIndexOf(".")
        s.drop(idx + 1)
      }
      else s

    def doMakeEntry(name: String, item: PyObject): (String, Boolean) = {
      val itemType = item.getType.toString.split("'")(1)

      itemType match {
        case "function" =>
          try {
            val code = item.asInstanceOf[PyFunction].__code__.asInstanceOf[PyBaseCode]
            val argCount = code.co_argcount
            if (argCount > 0) {
              // Parameter names are the first co_argcount entries of co_varnames: with argcount 2
              // and varnames (a, b, t), this gives "(a, b)".
              val args = "(" + code.co_varnames.take(argCount).mkString(", ") + ")"
              (name + args + " = function", true)
            } else
              (name + "() = function", true)
          } catch {
            case _: Throwable => (name + "() = function", true)
          }
        case "reflectedfunction" =>
          try {
            val func = item.asInstanceOf[PyReflectedFunction]
            // Each overload becomes one argument group, and the groups are joined by ")|(".
            val args = func.argslist.map { a => cutPrefix(a.args.mkString(", ")) }
            (name + " = java function(" + args.mkString(")|(") + ")", true)
          } catch {
            case _: Throwable => (name + " = java function", true)
          }

        // Lists and dicts are compared by their rendered text, while scalars below are compared by
        // their raw toString.
        case "list" | "dict" =>
          val itemText = itemToString(item)
          if (hasChanged(name, itemText))
            (name + " = <em>" + itemText + "</em>", false)
          else
            (name + " = " + itemText, false)

        case "bool" | "int" | "float" | "str" =>
          val typeStr = " <tt>[" + itemType + "]</tt>"
          val entry = itemToString(item)
          if (hasChanged(name, item.toString))
            (name + " = <em>" + entry + "</em>" + typeStr, false)
          else
            (name + " = " + entry + typeStr, false)
        case _ =>
          (name + " = " + itemToString(item), false)
      }
    }

    if (frame.f_code != null) {
      moduleName.text = frame.f_code.co_name + " [" + frame.f_lineno + "]"
      val varnames = frame.f_code.co_varnames
      val fastlocals = frame.f_fastlocals
      if (varnames != null && fastlocals != null) {
        // Entries are prepended, so varnames (a, b) yields the DEBUG_LOCALS header, b, a, then the
        // DEBUG_GLOBALS header.
        localVariables = List(Names.DEBUG_GLOBALS)
        // Taking the shorter length keeps both arrays within bounds.
        val count = math.min(varnames.length, fastlocals.length)
        0 to count - 1 foreach { i =>
          localVariables ::= makeEntry(varnames(i), fastlocals(i))._1
        }
        localVariables ::= Names.DEBUG_LOCALS
      }
    }

    val locals = getLocals(frame)
    if (locals == null) return;

    // Names starting with "__" and the hidden names are skipped, and each remaining value is
    // fetched from the locals by its key.
    locals.asIterable.asScala.
      map(name => (name, name.toString)).
      withFilter { case (name, s) => s.take(2) != "__" && !isHiddenName(s) }.
      map { case (name, s) => ((name, s), locals.__getitem__(name)) }.
      foreach { case ((name, s), item) =>
      val (entry, isFunction) = makeEntry(s, item)
      if (isFunction)
        functionsList ::= entry
      else
        localsList ::= entry
    }

    if (functionsList != null)
      // Entries start with the bold name, so sorting the HTML strings orders them by name.
      functionsList = functionsList.sortWith(_ < _)

    if (localsList != null)
      localsList = localsList.sortWith(_ < _)

    if (localVariables != null)
      // The frame's own locals block goes above the sorted entries from the locals mapping.
      localsList = localVariables ::: localsList

    if (localsList != null)
      // The em style gives changed values a yellow background; the i classes colour values by
      // their type.
      variablesPane.text = """<html><head>
<style>
body { font-family: sans-serif; }
em { background: #FFFF55; font-style: normal; }
i { color: blue; }
i.bool { color: #770077; }
i.float { color: blue; }
i.int { color: blue; }
i.str { color: green; }
tt { font-size: 75%; }
</style>
</head><body>
""" + localsList.mkString("<br/>\n") + """</body></html>"""

    if (functionsList != null)
      functionsPane.text = """<html><head>
<style>
body { font-family: sans-serif; }
em { background: yellow; }
i { color: green; }
</style>
</head><body>
""" + functionsList.mkString("<br/>\n") + """</body></html>"""

  }

  /**
   * After clear, valuesMap is empty, so every value counts as changed on the next update and is
   * highlighted.
   */
  def clear(): Unit = {
    variablesPane.text = ""
    functionsPane.text = ""
    valuesMap.clear
  }

  var firstDisplay = true

  override def show(): Unit = {
    import java.awt.{Toolkit, Point}

    // Only on the first show, the window goes just right of the main window, clamped to the screen
    // edge, with the same height: main window at x 100 and width 800, on a 1920-wide screen with
    // this window 300 wide, gives min(900, 1620) = 900.
    if (firstDisplay) {
      val screenWidth = Toolkit.getDefaultToolkit.getScreenSize.width
      val p = mainwindow.location
      val x = math.min(p.x + mainwindow.size.getWidth.toInt, screenWidth - this.size.width)
      this.location = new Point(x, math.max(p.y, 0))
      this.size = new java.awt.Dimension(this.size.width, mainwindow.size.getHeight.toInt)
      firstDisplay = false
    }
    visible = true
    variablesPane.requestFocusInWindow
  }

}
