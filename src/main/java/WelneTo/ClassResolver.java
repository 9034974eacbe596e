/*
 * Resolves a class name by first asking the optional ObjectResolver under the normalized name and
 * wrapping a hit in a new ClassInfo. Otherwise it passes the original, unnormalized name to the
 * fallback resolver. Resolve events are ignored.
 */
package WelneTo;

class ClassResolver implements ResolverHandler 
{
	private FallbackResolver fallback;
	private ObjectResolver objectResolver;
	
	public ClassResolver(FallbackResolver fallback, ObjectResolver objectResolver)
	{
		this.fallback = fallback;
		this.objectResolver = objectResolver;
	}

	@Override
	public void onResolveEvent(String message, String namespace, String name) throws ODataException {}
	
	@Override
	public ClassInfo resolveClass(String name, int type) throws ODataException
	{
		if (objectResolver != null)
		{
			Class objectType = objectResolver.loadClass(StringUtils.normalizeName(name));
			if (objectType != null)
			{
				ClassInfo classInfo = new ClassInfo();
				classInfo.type = objectType;
				return classInfo;
			}
		}
		
		return fallback.resolveClass(name, type);
	}
}
