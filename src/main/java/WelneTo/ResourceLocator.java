/*
 * Resource that is looked up by name only when load is called, and then forwards content and
 * writing to the resource found. The lookup name is the path's base name and extension; on a hit,
 * resolve sets that resource's content path and directory. getContent and write use the delegate
 * directly, so callers check isLoaded after load.
 */
package WelneTo;

class ResourceLocator implements Resource
{
    private Resource delegate = null;
    private String path;
    private String dir;
    private String qualifiedName;
    
    public ResourceLocator(String path, String dir) throws RequestException
    {
        this.path = path;
        this.dir = dir;
        qualifiedName = 
            PathUtils.getBaseName(path) + "." + PathUtils.getExtension(path);
    }
    
    public boolean isLoaded() { return delegate != null; }

    public void load(ResponseContext context) throws RequestException
    {
        delegate = context.getResource(qualifiedName);
        // When nothing is found, delegate stays null and isLoaded reports false.
        if (delegate != null)
            resolve(context, delegate, dir, path);
    }
    
    @Override
    public Content getContent()
    {
        return delegate.getContent();
    }
    
    @Override
    public void write(ResponseContext context) throws RequestException
    {
        delegate.write(context);
    }
    
    public static void resolve(
        ResponseContext context, 
        Resource resource, 
        String dir,
        String path)
    {
        String finalPath;
        String finalDir = dir;
        try
        {
            // Resolved against dir and normalized; the directory becomes everything before the
            // last '/', so "a/b/c.html" gives "a/b", while a path with no '/' or only a leading
            // one gives "".
            finalPath = HtmlUtils.resolvePath(context, dir, path);
            finalPath = HtmlUtils.normalizePath(finalPath);
            int index = finalPath.lastIndexOf('/');
            if(index>0)
                finalDir = finalPath.substring(0, index);
            else
                finalDir = "";
        }
        catch(Exception ex)
        {
            // If resolving fails, the path is kept as given and the directory stays dir.
            finalPath = path;
        }
        resource.getContent().setDir(finalDir);
        resource.getContent().setPath(finalPath);
    }
}
