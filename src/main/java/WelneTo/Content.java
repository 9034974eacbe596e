package WelneTo;

import java.io.IOException;

/** A resource's bytes, with the directory and the path that the response refers to it by. */
public class Content implements Resource {
	private final byte[] data;
	private String dir;
	private String path;

	public Content(byte[] data) {
		this.data = data;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public Content getContent() {
		return this;
	}

	@Override
	public void write(ResponseContext context) throws RequestException {
		try {
			context.output.write(data);
		} catch (IOException e) {
			throw new RequestException("The resource " + path + " could not be written: " + e.getMessage(), e);
		}
	}
}
