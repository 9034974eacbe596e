/*
 * Names the engine options that a provider sets. ProviderConfig keys its EnumMap by these
 * constants, so each option holds at most one value there.
 */
package WelneTo;

/** The options of the SQL engine that a provider sets. */
public enum ProviderOption {
	QueryEvaluation, NormalizationOptions, PreferredDateFormats, PseudoColumns, AllowListExtraColumns,
	SQLCapabilityCriteria, BinaryDataFormat, UseGMTForDates, QueryFullMetadata, SupportsMultipleSchemas,
	SupportSchemaOnlyQuery, SchemaProperty, KeyProperties, XAuthProperties, UseOAuth, HasEmbeddedOAuthToken,
	CustomizedSysSchemas, ProviderOptionsExtensionClass, CustomizedSysTableColumns, ServerSideFunctions,
	UpdateQueryKeyColumnProvider, DeleteQueryKeyColumnProvider, ReportTimeCheckColumn, ResetSchemaCacheOnDDL
}
