/*
 * Compares the framework version with the FRAMEWORK_VERSION static field of companion classes
 * found by name. Classes that are not present are skipped, and a null version is accepted. The
 * first mismatch, or any reflection error, ends the loop with false. With no companion classes
 * present the result is true.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;

abstract class DependencyVersionChecker {
  private static final String[] dependencyClassNames = new String[] {
      "games.mrgsdependencies.MRGSDependenciesVersion",
      "games.gamecenter.MRGSGameCenterVersion"
  };

  static boolean isFrameworkVersionCompatible(String frameworkVersion) {
    boolean result = true;

    for (String className : dependencyClassNames) {
      if (ReflectionHelper.classExists(className)) {
        try {
          String version = (String) ReflectionHelper.getStaticField(className, "FRAMEWORK_VERSION");
          MRGSLog.vp("MRGSDependenciesChecker checking "
              + className + " has version: "
              + version + " Framework version: "
              + frameworkVersion);

          if (version != null && !version.equals(frameworkVersion)) {
            result = false;
            break;
          }
        } catch (Exception e) {
          result = false;
          MRGSLog.error("Error comparing MRGService version", e);
          break;
        }
      }
    }

    return result;
  }
}
