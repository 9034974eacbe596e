package WelneTo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

/** Finds the types of one jar file (its own class loader), under the same feature gates; jars open beside it. */
class JarFileTypeFinder extends JarTypeFinder {
	private final URLClassLoader loader;

	JarFileTypeFinder(String path, ClassLoader parent) throws IOException {
		this(new URLClassLoader(new URL[] { checked(path).toURI().toURL() }, parent), path);
	}

	private JarFileTypeFinder(URLClassLoader loader, String path) {
		super(new File(path).getAbsoluteFile().getParent(), loader);
		this.loader = loader;
	}

	private static File checked(String path) throws IOException {
		new JarFile(path).close();
		return new File(path);
	}

	@Override
	public ClassInfo findType(String className, int typeKind) throws ODataException {
		// the gates of the kind, as for any type: a class known to be there passes them or not
		ClassInfo info = super.findType(JarFileTypeFinder.class.getName(), typeKind);
		if (info == null) {
			return null;
		}
		try {
			info.type = Class.forName(className, true, loader);
			return info;
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			return null;
		}
	}
}
