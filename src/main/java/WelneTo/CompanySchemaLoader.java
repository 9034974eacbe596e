/*
 * Runs as an operation that emits one feed row per company, holding the company id, the original
 * name, a schema name and the catalog name. execute either searches the service's company entity
 * set or, when filtering is on and the service kind allows it, builds a single row from the
 * configured company name without any request. loadSchemas runs this loader through the context
 * and turns each emitted row into a SchemaDescriptor whose metadata alternates property names and
 * values.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
* Loads the companies in Dynamics 365 into SchemaDescriptor instances.
* 
*/
public class CompanySchemaLoader extends BaseQueryConnection implements Navigable {
	/**
	 * Set before execute runs; execute clears it when no company name is configured, so every
	 * company is then emitted.
	 */
	private boolean filterCompanies = false;
	
	public CompanySchemaLoader() {}
	
	/**
	* Limits the selected companies to the one selected in the connection settings (if any).
	* 
	*/
	public void setFilterCompanies(boolean value) {
		filterCompanies = value;
	}
	
	@Override
	public void execute(DataStore context) throws ODataException {
		connection = (ConnectionManager) context.getProperty("connection");
		
		String companyName = BusinessCentralConnector.getCompanyName(context, connection);
		
		super.loadSettings(context);
		
		new BusinessCentralConnector().configureConnection(context, settings);
		
		String url = settings.getValue("url");
		StringUtils.checkNotEmpty(url, "There was a problem when building the URL.");
		
		BusinessCentralConnector.ServiceKind serviceKind = BusinessCentralConnector.getServiceKind(url);
		boolean useSimpleNames = connection.getBoolean("UseSimpleNames", false);
		
		// With a null or empty company name filtering is switched off, whatever the caller asked
		// for.
		filterCompanies &= !StringUtils.isNullOrEmpty(companyName);
		
		boolean useConfiguredCompany = false;
		// The lookup is skipped only when filtering is on, simple names are off and the service
		// kind is not COMMON_SERVICES; with simple names the configured name must be compared
		// against generated names, so the real list is needed.
		if (filterCompanies && !useSimpleNames && serviceKind != BusinessCentralConnector.ServiceKind.COMMON_SERVICES) {
			useConfiguredCompany = true;
		}

		ConnectionSettings[] schemas;
		if (!useConfiguredCompany) {
			schemas = fetchSchemas(context, serviceKind);
		} else {
			ConnectionSettings company = context.createEmptyItem();
			// The id is left empty because no company lookup was made.
			company.setValue("id", "");
			company.setValue("name", companyName);
			schemas = new ConnectionSettings[] { company };
		}
		
		Set<String> usedNames = new HashSet<String>();
		for (ConnectionSettings company : schemas) {
			String name = company.getValue("name");
			String alternateName = name;
			if (useSimpleNames) {
				// usedNames grows across the loop, so two companies whose simple names collide get
				// distinct names, and which one keeps the plain form depends on the order the
				// companies are listed.
				alternateName = StringUtils.makeUnique(usedNames, StringUtils.toSimpleName(name), true);
			}
			
			// When filtering, only the company whose schema name (simple or original) equals the
			// configured name is flushed as a row.
			if (!filterCompanies || StringUtils.areEqual(alternateName, companyName)) {
				context.setFeedValue("other:companyId", company.getValue("id"));
				context.setFeedValue("other:companyName", name);
				context.setFeedValue("BaseSchemaName", alternateName);
				context.setFeedValue("BaseCatalogName", connection.getCatalogName());
				context.flush();
			}
		}
	}
	
	private ConnectionSettings[] fetchSchemas(DataStore context, BusinessCentralConnector.ServiceKind kind) throws ODataException {
		settings.setValue("urltype", "search");
		// WEB_SERVICES uses the "Company" entity set; every other service kind uses "companies".
		settings.setValue("entityset", kind == BusinessCentralConnector.ServiceKind.WEB_SERVICES? "Company" : "companies");
		
		try {
			return context.invokeWithFeed(new SearchOperation(), settings);
		} catch (ODataException ex) {
			// The original exception is wrapped in one tagged with the METADATA category so
			// callers can tell a schema lookup failure apart.
			throw QueryException.wrap(ex, QueryException.create(0, "An error occurred when retrieving the schemas. Error: {0}", StringUtils.getErrorMessage(ex))
					.withCategory(ErrorCategory.METADATA).build());
		}
	}
	
	/**
	* Returns the schemas for the current connection properties.
	*/
	public static SchemaDescriptor[] getSchemas(DataStore context) throws ODataException {
		// Always limits the result to the configured company when one is set.
		return loadSchemas(context, true);
	}
	
	/**
	* Loads the schemas for the current connection properties.
	* @param context - the execution context
	*/
	public static SchemaDescriptor[] loadSchemas(DataStore context, boolean limitToCurrentSchema) throws ODataException {
		CompanySchemaLoader loader = new CompanySchemaLoader();
		
		loader.setFilterCompanies(limitToCurrentSchema);
		
		ConnectionSettings[] schemas = context.invokeWithFeed(loader, context.createEmptyItem());
		SchemaDescriptor[] loadedSchemas = new SchemaDescriptor[schemas.length];
		for (int i = 0; i < schemas.length; i++) {
			ConnectionSettings props = schemas[i];
			
			List<String> metadata = new ArrayList<String>();
			// Metadata is a flat list of name, value pairs in property order, e.g.
			// other:companyId, its id, other:companyName, its name, and so on.
			for (String prop : props.getNames()) {
				metadata.add(prop);
				metadata.add(props.getValue(prop));
			}
			
			loadedSchemas[i] = new SchemaDescriptor(props.getValue("BaseCatalogName"), props.getValue("BaseSchemaName"), metadata);
		}
		return loadedSchemas;
	}

	@Override
	public String getName() {
		return null;
	}
}
