package dalririx.core

object SysInfo {

  /**
   * Only the first character of the separator is kept.
   */
  val fileSeparator = System.getProperty("file.separator")(0)
  val lineSeparator = System.getProperty("line.separator")

  val language = java.util.Locale.getDefault.getLanguage.toLowerCase

  val os = System.getProperty("os.name")

  val tempPath = System.getProperty("java.io.tmpdir")

  val userPath = System.getProperty("user.dir")

  /**
   * Only %20 is decoded; other URL escapes stay in the path.
   */
  private val path = getClass.getProtectionDomain.getCodeSource.getLocation.getPath.replaceAll("%20", " ")

  /**
   * (directory, file name, true) when running from a .jar, e.g. /opt/tj/tj.jar gives ("/opt/tj",
   * "tj.jar", true), otherwise ("", "", false). The URL path separates with '/' on every system.
   */
  val jarPath: (String, String, Boolean) =
    if (path.toLowerCase.endsWith(".jar")) {
      val idx = path.lastIndexOf('/')
      (path.take(idx), path.drop(idx+1), true)
    } else ("", "", false)

  val jarName: (String, String, Boolean) =
    if (path.toLowerCase.endsWith(".jar")) {
      val idx = path.lastIndexOf('/')
      (path.take(idx), path.drop(idx+1), true)
    } else ("", "", false)

  val isJarFile: (String, String, Boolean) =
    if (path.toLowerCase.endsWith(".jar")) {
      val idx = path.lastIndexOf('/')
      (path.take(idx), path.drop(idx+1), true)
    } else ("", "", false)

}
