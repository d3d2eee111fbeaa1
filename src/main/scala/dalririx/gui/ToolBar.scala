/*
 * A fixed toolbar strip, at most 36 pixels high. addButton makes an unfocusable button for a
 * command. It uses the classpath image img_source plus the command plus ".png" as its icon, or the
 * command name as text when no image is found. It also binds optional keyboard shortcuts and gives
 * the button a tooltip from Names.
 */
package dalririx.gui

import java.awt.Dimension
import javax.swing.{ImageIcon, JComponent, JToolBar, KeyStroke}

import scala.swing.{Action, Button, Component, SequentialContainer}
import dalririx.core.Names

class ToolBar extends Component with SequentialContainer.Wrapper {

  var img_source = "META-INF/images/btnimg_"

  override lazy val peer: JToolBar = new JToolBar {
    setFloatable(false)
  }
  focusable = false
  xLayoutAlignment = 0.0
  maximumSize = new Dimension(Integer.MAX_VALUE, 36)

  def addButton(cmd: String, keystroke: String)(execBody: => Unit): Button = {
    val btnAction = Action("") { execBody }
    val imageURL = getClass.getClassLoader.getResource(img_source+cmd+".png")
    if (imageURL == null)
      btnAction.title = cmd
    else
      btnAction.icon = new ImageIcon(imageURL, cmd)

    btnAction.toolTip = Names.btn_tooltips(cmd)
    val btn = new Button(btnAction) { focusable = false }

    if (keystroke != "") {
      // Several shortcuts are separated by semicolons, so "ctrl R;F5" binds both keys to the same
      // action, stored under the key cmd.
      val keystrokes = keystroke.split(";")
      for (kstroke <- keystrokes) {
        val ks = KeyStroke.getKeyStroke(kstroke)
        // The shortcut fires even though the button itself never takes focus.
        btn.peer.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, cmd)
        btn.peer.getActionMap.put(cmd, btnAction.peer)
      }
    }
    peer.add(btn.peer)
    btn
  }

  def addSeparator: Unit = peer.addSeparator()
}
