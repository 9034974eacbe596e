/*
 * Runs a statement by handing its cursor straight to result processing.
 */
package WelneTo;

class SignerStatementAdapter extends BaseStatement
{
	@Override
	protected void execute(DbCursor dbCursor) throws Exception
	{
		processResult(dbCursor);
	}
}
