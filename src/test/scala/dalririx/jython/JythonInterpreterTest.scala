/*
 * Exercises the interpreter's run entry point end to end through the main window's console and
 * debug window, with each test comparing the console or pane text that a program leaves behind.
 * Several tests change global Preferences flags or the interpreter's pauseFlag and restore them in
 * finally blocks, because those values are shared by every later test. Programs are started on the
 * event dispatch thread through onEDT, and the worker thread that run returns is joined before any
 * assertion that depends on its finishing.
 */
package dalririx.jython

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import dalririx.TestSupport._
import dalririx.core.{Names, Preferences}

class JythonInterpreterTest {

  @Test def runShowsEachPrintedLineInOrderFromAWorkerThread(): Unit = {
    assertEquals("a\nline 0\nline 1\nline 2\n", runProgram("print 'a'\nfor i in range(3):\n    print 'line', i\nprint\n"))
    // run returns at once while the program sleeps half a second on its own thread, so the worker
    // is still alive when checked and is joined so it cannot overlap the next test.
    val worker = onEDT(JythonInterpreter.run("import time\ntime.sleep(0.5)\n", mainWindow.console, null))
    assertTrue(worker.isAlive)
    worker.join()
  }

  @Test def divisionAndConcurrencyFollowThePreferencesFromTheNextRun(): Unit = {
    // With useOldDivision true, the value the finally below restores, 7 / 2 floors to 3 just as 7
    // // 2 does.
    assertEquals("3 3\n", runProgram("print 7 / 2, 7 // 2\n"))
    Preferences.useOldDivision = false
    try {
      assertEquals("3.5 3\n", runProgram("print 7 / 2, 7 // 2\n"))
      // The console echoes the typed expression before its result, and the new division rule
      // reaches console input too: 1 / 4 gives 0.25.
      assertEquals("1 / 4\n0.25\n", typeIntoConsole("1 / 4"))
    } finally Preferences.useOldDivision = true
    val console = mainWindow.console
    // Measuring the console length first means only the text added by these two programs is
    // returned, not output left by earlier tests.
    def printsAfterASleepAndThenAnotherProgram(): String = {
      val before = consoleText(console).length
      val first = onEDT(JythonInterpreter.run("import time\ntime.sleep(1)\nprint 'first'\n", console, null))
      runProgram("print 'second'\n")
      first.join()
      consoleText(console).drop(before)
    }
    // Without concurrency the second program is refused with the PROGRAM_RUNNING notice while the
    // first still sleeps, so second never prints.
    assertEquals(Names.PROGRAM_RUNNING + "\nfirst\n", printsAfterASleepAndThenAnotherProgram())
    Preferences.useConcurrency = true
    // With concurrency on, the second program runs and prints during the first one's one-second
    // sleep, so the order reverses.
    try assertEquals("second\nfirst\n", printsAfterASleepAndThenAnotherProgram())
    finally Preferences.useConcurrency = false
  }

  @Test def failingProgramShowsErrorLineCodeAndMessage(): Unit =
    // The error header carries the source line, 2 for print y, and a message key, followed by
    // Jython's own NameError text.
    assertEquals("Error [2]: NameUndefined\nNameError: name 'y' is not defined\n", runProgram("x = 1\nprint y\n"))

  @Test def preCheckStopsTheProgramBeforeJythonSees(): Unit = {
    val code = "x = 3\ny = 2x\n"
    assertEquals("Error [2]: SyntaxOperatorRequired\nTJParserException[2]: SyntaxOperatorRequired\n", runProgram(code))
    Preferences.extErrorDetection = false
    try {
      val jythonError = runProgram(code)
      // With the extra detection off, Jython's parser rejects the code instead, yet the header
      // still shows the same line and key; only the prefix is compared.
      assertTrue(jythonError.startsWith("Error [2]: SyntaxOperatorRequired\nSyntaxError: "), jythonError)
      // A bare name is valid Python, but the pre-check asks for a call.
      assertEquals("ran\n", runProgram("x = 1\nprint 'ran'\nx\n"))
    } finally Preferences.extErrorDetection = true
    assertEquals("Error [3]: SyntaxCallRequired\nTJParserException[3]: SyntaxCallRequired\n", runProgram("x = 1\nprint 'ran'\nx\n"))
  }

  @Test def consoleEvaluatesInTheNamespaceOfTheLastRun(): Unit = {
    runProgram("answer = 41\n")
    assertEquals("1+2\n3\n", typeIntoConsole("1+2"))
    // A line ending in a colon opens a block: it is echoed and a four-space indent is left
    // waiting, with nothing evaluated yet.
    assertEquals("def sq(a):\n    ", typeIntoConsole("def sq(a):"))
    // Completing the block echoes only the body line; defining sq prints no value.
    assertEquals("return a*a\n", typeIntoConsole("return a*a", ""))
    assertEquals("sq(4)\n16\n", typeIntoConsole("sq(4)"))
    // answer was set by the earlier runProgram, so console input shares that run's namespace: 41 +
    // 1 gives 42.
    assertEquals("answer + 1\n42\n", typeIntoConsole("answer + 1"))
    assertEquals("1/0\nError [1]: ZeroDivision\nZeroDivisionError: integer division or modulo by zero\n", typeIntoConsole("1/0"))
    // Empty input adds no text at all, not even an echo.
    assertEquals("", typeIntoConsole(""))
  }

  /**
   * Reads the pane's plain document text rather than its HTML and folds runs of whitespace and
   * non-breaking spaces into single spaces, so layout spacing does not affect comparisons.
   */
  private def paneText(pane: dalririx.gui.HtmlPane) = onEDT {
    val doc = pane.peer.getDocument
    doc.getText(0, doc.getLength).replaceAll("[\\s\u00a0]+", " ").trim
  }

  @Test def tracedRunFillsTheDebugWindowAndAClosedOneIsNotUsed(): Unit = {
    val debugWindow = mainWindow.debugWindow
    onEDT {
      debugWindow.show()
      debugWindow.speedSlider.value = 10
    }
    try {
      runProgram("def f(a, b):\n    return a + b\nlst = [1, 'x']\nd = {'k': 2}\nr = xrange(10)\nr3 = xrange(3)\ns = 'abc'\nt = '<b>x</b> &amp;'\nn = f(1, 2)\n", debugWindow)
      // xrange(10) is shortened to its first three values and its last, xrange(3) is shown whole,
      // and the string t appears as written, so its tags and entity are shown as text rather than
      // rendered.
      assertEquals("d = { \"k\": 2 } lst = [1, \"x\"] n = 3 [int] r3 = [0, 1,2] [xrange] r = [0, 1, 2, ..., 9] [xrange] s = \"abc\" [str] t = \"<b>x</b> &amp;\" [str]",
        paneText(debugWindow.variablesPane))
      assertEquals("f(a, b) = function", paneText(debugWindow.functionsPane))
      // No <em> markup remains once the run has finished; the pause test below finds it while a
      // line is held.
      assertFalse(onEDT(debugWindow.variablesPane.text).contains("<em>"))
    } finally onEDT(debugWindow.visible = false)
    // Once hidden and cleared, the window's variables pane stays empty after a traced run, so a
    // closed debug window is not updated.
    onEDT(debugWindow.clear())
    runProgram("v = 1\n", debugWindow)
    assertEquals("", paneText(debugWindow.variablesPane))
  }

  @Test def pauseHoldsTheProgramAndStepLetsOneLineGo(): Unit = {
    val debugWindow = mainWindow.debugWindow
    onEDT(debugWindow.show())
    try {
      val worker = onEDT {
        debugWindow.speedSlider.value = 10
        val t = JythonInterpreter.run("n = 0\nn = 1\nn = 2\n", mainWindow.console, debugWindow)
        debugWindow.pauseBtn.doClick()
        t
      }
      Thread.sleep(300)
      assertTrue(worker.isAlive)
      assertEquals("<module> [1]", onEDT(debugWindow.moduleName.text))
      // While paused, the pause button's label switches to the continue text.
      assertEquals(Names.DEBUG_CONTINUE, onEDT(debugWindow.pauseBtn.text))
      onEDT(debugWindow.singleStepBtn.doClick())
      assertTrue(waitFor(onEDT(debugWindow.moduleName.text) == "<module> [2]"))
      Thread.sleep(300)
      assertEquals("<module> [2]", onEDT(debugWindow.moduleName.text))
      // While a line is held, the variables pane carries <em> markup, unlike after a finished run.
      assertTrue(onEDT(debugWindow.variablesPane.text).contains("<em>"))
      // A second click continues the program, so the remaining lines finish within the five-second
      // join.
      onEDT(debugWindow.pauseBtn.doClick())
      worker.join(5000)
      assertFalse(worker.isAlive)
    } finally {
      // pauseFlag is shared interpreter state, reset here so a failing assertion does not leave it
      // set for later tests.
      JythonInterpreter.pauseFlag = false
      onEDT(debugWindow.visible = false)
    }
  }
}
