package WelneTo;

/** What a connection's data source can do, set by the connection property of the same name. */
enum FeatureFlag {
	/** The source answers the query for the last inserted rows itself. */
	SupportLastResultQuery
}
