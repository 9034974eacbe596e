package WelneTo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * The RequestRawValue operation: reads the raw value at MediaReadLink (a stream, or a property's $value; a relative link
 * against the connection's url) with the connection's authentication, and writes it to the file FileName, to the
 * FileStream object, or else gives it as FileData (base64). Pushes Success.
 */
public class RequestRawValue implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		ConnectionManager output = new ConnectionManager((ConnectionManager) context.getObject("connection"));
		StringUtils.applySettings(context.getConnection(), output, true);
		new BusinessCentralConnector().configureConnection(context, output);
		String url = EntityBodyBuilder.resolveUrl(output.get("url"), context.get("MediaReadLink"));
		// A one-element array, because the anonymous Navigable can only set a captured local
		// through it.
		byte[][] content = new byte[1][];
		// the request runs with the settings of the connection as its input, as the other requests do
		context.invokeWithFeed(new Navigable() {
			@Override
			public void execute(DataStore request) throws ODataException {
				ODataClient client = new ODataClient(request);
				client.setODataVersion(request.get("odataversion"));
				content[0] = client.getRawValue(url);
			}

			@Override
			public String getName() {
				return "";
			}
		}, output);
		String fileName = context.get("FileName");
		Object stream = context.getObject("FileStream");
		try {
			// FileName wins over FileStream, and FileStream over FileData. Files.write creates or
			// overwrites the file.
			if (!StringUtils.isEmpty(fileName)) {
				Files.write(Path.of(fileName), content[0]);
			} else if (stream instanceof OutputStream) {
				((OutputStream) stream).write(content[0]);
			} else {
				context.setProperty("FileData", Base64.getEncoder().encodeToString(content[0]));
			}
		} catch (IOException e) {
			throw ErrorFactory.create("Could not write the raw value: " + StringUtils.getMessage(e));
		}
		// A failed write throws before Success is set.
		context.setProperty("Success", "true");
		context.flush();
	}

	@Override
	public String getName() {
		return "";
	}
}
