package WelneTo;

import java.io.PrintStream;

/**
 * The start of the program: takes a connection string (Name=value;...) and one or more SQL statements,
 * runs each through the query pipeline of DriverRegistry and prints the result: a header line of column
 * names and one tab-separated line per row. An error prints its message and exits with 1.
 */
public class BusinessCentralShell {

	public static void main(String[] args) {
		System.exit(run(args, System.out, System.err));
	}

	public static int run(String[] args, PrintStream out, PrintStream err) {
		// Both the connection string and at least one statement are needed. A usage error returns
		// 2, which keeps it apart from a failed run (1).
		if (args.length < 2) {
			err.println("Usage: BusinessCentralShell \"OrganizationUrl=...;AuthScheme=AccessKey;User=...;AccessKey=...\" \"SELECT * FROM sys_schemas\" ...");
			return 2;
		}
		try {
			ConnectionContext context = new ConnectionContext(new ConnectionManager(args[0]), DriverRegistry.defaultConfig);
			// When the provider supports several schemas, the pipeline lists tables per schema;
			// otherwise it lists them as one set.
			LoaderType type = context.getConfig().getBoolean(ProviderOption.SupportsMultipleSchemas, false) ? LoaderType.SCHEMA : LoaderType.TABLE;
			// the statements run in order as a batch, each printing its own result
			Statement[] statements = new Statement[args.length - 1];
			for (int i = 1; i < args.length; i++) {
				// An ALTER runs through its own statement class rather than the query pipeline.
				boolean alter = Settings.fromSql(args[i]).getStatementType() == StatementType.ALTER;
				statements[i - 1] = alter ? new AlterTableStatement() : DriverRegistry.buildPipeline(context, type);
				statements[i - 1].connection = context.getConnection();
				statements[i - 1].sql = args[i];
				// Every statement is parsed before any runs, so a parse error in a later statement
				// exits with 1 before anything is printed.
				statements[i - 1].parse();
			}
			StatementBatch batch = new StatementBatch(context.getConnection(), statements);
			ExecuteStatement printer = new ExecuteStatement();
			printer.out = out;
			// do/while is right here because the argument check guarantees at least one statement.
			do {
				printer.execute(batch.execute(new ExecContext()));
			} while (batch.advance());
			return 0;
		} catch (Exception e) {
			err.println(StringUtils.getMessage(e));
			return 1;
		}
	}
}
