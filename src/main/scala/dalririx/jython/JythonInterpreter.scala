package dalririx.jython

import java.io.Writer
import javax.swing.SwingUtilities

import org.python.core.{CodeFlag, CompileMode, CompilerFlags, Py, PyException, PyFrame, PyObject, TraceFunction}
import org.python.util.PythonInterpreter

import dalririx.console.JythonConsole
import dalririx.core.{Names, Preferences}
import dalririx.gui.DebugWindow

/**
 * Runs the editor's program in a Jython interpreter on a worker thread, and the console's input in
 * the same interpreter and namespace. What the program prints goes to the console line by line.
 */
object JythonInterpreter {

  @volatile var pauseFlag = false
  @volatile var singleStep = false
  /**
   * 1 is the slowest, 10 the fastest; the debug window's slider starts at 6.
   */
  @volatile var debugSpeed = 6

  def togglePause: Unit = pauseFlag = !pauseFlag

  @volatile private var sourceCode = ""

  /**
   * The program being run, or the console input being evaluated.
   */
  def getSourceCode: String = sourceCode

  @volatile private var console: JythonConsole = null
  private var interpreter: PythonInterpreter = null
  private var worker: Thread = null

  private def onEDT(op: => Unit): Unit =
    if (SwingUtilities.isEventDispatchThread) op else SwingUtilities.invokeLater(() => op)

  /**
   * Hands every complete line to the console. Jython flushes after each printed item, so flush
   * keeps an unfinished line; endLine hands it on.
   */
  private object ConsoleWriter extends Writer {
    private val line = new StringBuilder

    def write(buf: Array[Char], off: Int, len: Int): Unit = synchronized {
      for (c <- buf.slice(off, off + len)) {
        if (c == '\n') endLine() else line += c
      }
    }

    def endLine(): Unit = synchronized {
      val text = line.toString
      line.clear()
      val target = console
      if (target != null) onEDT(target.addOutput(text))
    }

    def flush(): Unit = {}

    def close(): Unit = endLine()
  }

  private def newInterpreter(): Unit = {
    interpreter = new PythonInterpreter
    interpreter.setOut(ConsoleWriter)
    interpreter.setErr(ConsoleWriter)
  }

  private def showError(e: Throwable): Unit = {
    ConsoleWriter.endLine()
    val error = new JythonError(e.toString)
    val message = error.msg.split('\n').filter(_.trim != "").lastOption.getOrElse("")
    val target = console
    onEDT(target.addError(Names.ERROR + " [" + error.lineNumber + "]: " + error.errorCode + "\n" + message))
  }

  /**
   * Compiles with Python's true division unless Preferences.useOldDivision, read at each call.
   */
  private def compile(code: String, mode: CompileMode) = {
    val flags = new CompilerFlags
    if (!Preferences.useOldDivision) flags.setFlag(CodeFlag.CO_FUTURE_DIVISION)
    Py.compile_flags(code, "<string>", mode, flags)
  }

  def isRunning: Boolean = worker != null && worker.isAlive

  /**
   * Starts the program in a new interpreter, unless a program is still running and
   * Preferences.useConcurrency is off. While the debug window shows, the run is traced. Returns
   * the worker thread.
   */
  def run(code: String, console: JythonConsole, debugWindow: DebugWindow): Thread = synchronized {
    if (isRunning && !Preferences.useConcurrency) {
      console.addInfoText(Names.PROGRAM_RUNNING)
      return worker
    }
    this.console = console
    sourceCode = code
    newInterpreter()
    // Each worker keeps its own interpreter, also when a later run replaces the field.
    val program = interpreter
    val trace = if (debugWindow != null && debugWindow.visible) {
      debugWindow.clear()
      pauseFlag = false
      singleStep = false
      debugWindow.updateButtons
      new DebugTrace(debugWindow)
    } else null
    worker = new Thread(() => {
      try {
        if (Preferences.extErrorDetection)
          new JythonParser(new JythonScanner(code)).readAll()
        Py.getThreadState.tracefunc = trace
        program.exec(compile(code, CompileMode.exec))
        ConsoleWriter.endLine()
      } catch {
        case e: Throwable => showError(e)
      } finally {
        Py.getThreadState.tracefunc = null
        if (trace != null) trace.programEnd()
      }
    })
    worker.setDaemon(true)
    worker.start()
    worker
  }

  /**
   * Evaluates console input: an expression's value is shown as its repr, statements are executed.
   */
  def eval(expr: String, console: JythonConsole): Unit = {
    this.console = console
    if (interpreter == null) newInterpreter()
    if (!isRunning) sourceCode = expr
    try {
      val code = try Some(compile(expr, CompileMode.eval))
                 catch { case _: PyException => None }
      code match {
        case Some(c) =>
          val result = interpreter.eval(c)
          ConsoleWriter.endLine()
          if (result != Py.None) console.addOutput(result.__repr__.toString)
        case None =>
          interpreter.exec(compile(expr, CompileMode.exec))
          ConsoleWriter.endLine()
      }
    } catch {
      case e: Throwable => showError(e)
    }
  }

  /**
   * Shows each line of the program in the debug window before it runs, waits by debugSpeed and
   * holds while paused until singleStep lets one line go.
   */
  private class DebugTrace(debugWindow: DebugWindow) extends TraceFunction {
    private var moduleFrame: PyFrame = null

    def traceCall(frame: PyFrame): TraceFunction =
      if (frame.f_code.co_filename == "<string>") {
        if (moduleFrame == null) moduleFrame = frame
        this
      } else null

    def traceLine(frame: PyFrame, line: Int): TraceFunction = {
      SwingUtilities.invokeAndWait(() => debugWindow.updateContents(frame))
      val delay = (11 - debugSpeed) * (11 - debugSpeed) * 10
      Thread.sleep(delay)
      while (pauseFlag && !singleStep && debugWindow.visible) Thread.sleep(20)
      singleStep = false
      this
    }

    def traceReturn(frame: PyFrame, ret: PyObject): TraceFunction = this

    def traceException(frame: PyFrame, exc: PyException): TraceFunction = this

    def programEnd(): Unit =
      if (moduleFrame != null) SwingUtilities.invokeAndWait(() => debugWindow.updateContents(moduleFrame, programEnd = true))
  }
}
