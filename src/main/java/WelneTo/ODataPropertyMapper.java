/*
 * Builds OData property metadata from columns. configure reads the options and asks for
 * annotations before loading the configuration. onColumnBuilt turns each column's OData
 * annotations into a description, permissions, type changes and extra entries in otherProps, which
 * writeOptionalProperties copies to the output. writeColumn filters navigation properties and
 * settles key and generated-column flags before the base class writes the column.
 */
package WelneTo;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

public class ODataPropertyMapper extends ODataColumnMetadataBuilder implements Navigable {
	private boolean includeNavigations = false;
	private boolean readOnlyKeys = true;
	protected boolean generateDefaults = true;

	protected void configure(DataStore aDataStore, BaseConnector connector) throws ODataException {
		super.prepare(aDataStore);
		setGenerateDefaults(generateDefaults);
		this.readOnlyKeys = params.getBoolean("readonlykeys", readOnlyKeys);
		linkPrefix = "";
		// The _listNavigations string is read with the IncludeNavigationProperties parameter as
		// its fallback; linked columns follow the same setting.
		includeNavigations = StringUtils.toBoolean(params.getString("_listNavigations"), params.getBoolean("IncludeNavigationProperties", includeNavigations));
		includeLinkedColumns = includeNavigations;
		this.navigationPropertiesAsViews = false;
		connector.configureConnection(aDataStore, settings);
		settings.set("getannotations", "true");
		super.loadConfiguration(aDataStore);
	}

	@Override
	public void execute(DataStore ds) throws ODataException {
	}

	@Override
	protected void writeColumn(EdmProperty prop) throws ODataException {
		if (prop.isNavigation) {
			// Navigation properties are dropped unless navigations or navigation keys are
			// included; kept ones are marked navigable and not writable.
			if (!includeNavigations && !includeNavigationKeys) {
				return;
			}
			prop.navigable = true;
			prop.writable = false;
		}

		handleGuidKey(prop);

		// This runs after handleGuidKey, which marks generated columns read-only with
		// IsDBGenerated true; with readonlykeys false both are reversed.
		if (!readOnlyKeys && prop.dbGenerated && prop.readOnly) {
			prop.readOnly = false;
			output.set("IsDBGenerated", "false");
		}

		super.writeColumn(prop);
	}

	@Override
	protected void writeOptionalProperties(EdmProperty prop, Vector values) {
		super.writeOptionalProperties(prop, values);
		// Only one of the two is emitted, and other:iscomputed wins over UpdateDateTime;
		// onColumnBuilt can set both.
		if (prop.otherProps != null) {
			if (prop.otherProps.containsKey("other:iscomputed")) {
				setAnnotation("other:iscomputed", prop.otherProps.get("other:iscomputed"));
			} else if (prop.otherProps.containsKey("UpdateDateTime")) {
				setAnnotation("UpdateDateTime", prop.otherProps.get("UpdateDateTime"));
			}
		}
	}

	private void setAnnotation(String name, String value) {
		// Any exception from output.set is swallowed, so a failed annotation does not stop the
		// column from being written.
		try {
			output.set(name, value);
		} catch (Exception e) {
		}
	}

	private void handleGuidKey(EdmProperty prop) throws ODataException {
		// Only a non-generated Guid property that has both a references path and a navigation
		// target, and is not yet handled, gets a navigation key and becomes non-nullable.
		if (!prop.dbGenerated && !StringUtils.isBlank(prop.references) && !StringUtils.isBlank(prop.navigationTarget) && !prop.guidHandled && prop.dataType.equals("Edm.Guid")) {
			prop.nullable = false;
			String navigationPath = prop.references;
			// The key is the text before the first '.', with the first and last characters removed
			// when it starts with '['. For example, "[Orders].Id" gives Orders. A references value
			// with no '.' makes substring throw.
			String key = navigationPath.substring(0, navigationPath.indexOf(46));
			if (key.indexOf(91) == 0) {
				key = key.substring(1, key.length() - 1);
				prop.navigationKey = key;
			} else {
				prop.navigationKey = key;
			}
		} else if (prop.dbGenerated) {
			prop.readOnly = true;
			output.set("IsDBGenerated", "true");
		}

	}

	@Override
	protected void onColumnBuilt(EdmProperty column) {
		String value;
		if (column.annotationList != null) {
			for (TermAnnotation annotation : column.annotationList) {
				String name = annotation.name;
				// The value comes from the String entry, else from the Bool entry, else it stays
				// empty.
				value = "";
				if (annotation.values.containsKey("String")) {
					value = annotation.values.get("String");
				} else if (annotation.values.containsKey("Bool")) {
					value = annotation.values.get("Bool");
				}

				if (name.equals("Org.OData.Core.V1.Description") && !StringUtils.isBlank(value)) {
					column.description = value;
				} else if (name.equals("Org.OData.Core.V1.Computed")) {
					if (column.otherProps == null) {
						column.otherProps = new Hashtable<>();
					}
					column.otherProps.put("other:iscomputed", value);
				} else if (name.equals("Org.OData.Core.V1.Permissions") && annotation.flags != null && annotation.flags.size() == 1) {
					if (annotation.flags.contains("Org.OData.Core.V1.PermissionType/Read")) {
						column.readOnly = true;
					} else if (annotation.flags.contains("Org.OData.Core.V1.PermissionType/Write")) {
						column.writable = true;
						column.insertable = true;
						column.updatable = true;
					}
				} else if (name.equals("Microsoft.Dynamics.OData.Core.V1.AXType") && annotation.flags != null && annotation.flags.size() == 1) {
					value = "Microsoft.Dynamics.OData.Core.V1.AXType/Real";
					if (annotation.flags.contains(value)) {
						column.typeCode = 38;
						column.precision = 16;
					}
				}

				// This check is separate from the chain above, so a Date AXType flag takes effect
				// even with several flags. It sets the column to Edm.Date and tags UpdateDateTime
				// for writeOptionalProperties.
				if (name.equals("Microsoft.Dynamics.OData.Core.V1.AXType") && annotation.flags != null) {
					value = "Microsoft.Dynamics.OData.Core.V1.AXType/Date";
					if (annotation.flags.contains(value)) {
						if (column.otherProps == null) {
							column.otherProps = new Hashtable<>();
						}
						column.otherProps.put("UpdateDateTime", "true");
						column.typeCode = Types.DATE;
						column.dataType = "Edm.Date";
					}
				}
			}
		}

	}

	@Override
	public String getName() {
		return "";
	}

}
