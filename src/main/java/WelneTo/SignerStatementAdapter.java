package WelneTo;

class SignerStatementAdapter extends CursorHandler
{
	@Override
	protected void handle(DbCursor dbCursor) throws Exception
	{
		process(dbCursor);
	}
}
