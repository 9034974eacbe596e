package WelneTo;

/** Tests the connection: configures it and reads the companies of the service; fails with the error met. */
public class TestConnection implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		context.invokeWithFeed(new CompanySchemaLoader(), context.getConnection());
	}

	@Override
	public String getName() {
		return "";
	}
}
