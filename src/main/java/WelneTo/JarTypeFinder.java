/*
 * Locates classes by name and opens per-jar finders. openJar turns a relative jar path into one
 * under the base path and caches one JarFileTypeFinder per resolved path, so opening the same jar
 * twice reuses the first finder. findType first checks a feature gate chosen by the type kind and
 * returns null when that gate is off, then loads and initializes the class through this finder's
 * own class loader, giving null when it cannot be found.
 */
package WelneTo;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

class JarTypeFinder implements TypeFinder
{

  private String basePath;

  private ClassLoader jarLoader;

  /**
   * Keyed by resolved jar path; Hashtable keeps lookups and inserts synchronized.
   */
  private Hashtable jarCache;

  public JarTypeFinder(String basePath, ClassLoader jarLoader)
  {
    jarCache = new Hashtable();
    this.basePath = basePath;
    this.jarLoader = jarLoader;
  }

  @Override
  public TypeFinder openJar(String jarPath)
    throws ODataException
  {
    String resolvedPath = jarPath;
    if (isRelativePath(resolvedPath))
    {
      resolvedPath = PathUtils.combine(basePath, jarPath);
    }
    JarFileTypeFinder finder = (JarFileTypeFinder) jarCache.get(resolvedPath);
    if (finder == null)
    {
      try
      {
        finder = new JarFileTypeFinder(resolvedPath, jarLoader);
        jarCache.put(resolvedPath, finder);
      }
      catch (IOException e)
      {
        throw new ODataException("rsb:typefinder", "Could not load Jar file '" + resolvedPath + "'. Reason: " + e.getMessage());
      }
    }
    return finder;
  }

  @Override
  public ClassInfo findType(String className, int typeKind)
    throws ODataException
  {
    // Kind 1 needs gate 2, kinds 2 to 4 need gate 3 and kind 5 needs gate 4; any other kind is not
    // gated.
    if (typeKind == 1 && FeatureGate.isEnabled(2) == false)
    {
      return null;
    }
    if ((typeKind == 2 || typeKind == 4 || typeKind == 3) && FeatureGate.isEnabled(3) == false)
    {
      return null;
    }
    if (typeKind == 5 && FeatureGate.isEnabled(4) == false)
    {
      return null;
    }
    ClassInfo info = new ClassInfo();
    try
    {
      info.type = Class.forName(className, true, this.getClass().getClassLoader());
      return info;
    }
    catch (ClassNotFoundException e)
    {
    }
    catch (NoClassDefFoundError e)
    {
    }
    return null;
  }

  private boolean isRelativePath(String path)
  {
    final File file = new File(path);
    return file.isAbsolute() == false;
  }
}
