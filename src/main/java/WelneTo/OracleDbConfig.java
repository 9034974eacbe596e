package WelneTo;

/** The provider options of Oracle as a replication database (OracleDialect). */
class OracleDbConfig extends ProviderConfig {
}
