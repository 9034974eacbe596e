/*
 * Writes text with line breaks at fixed columns, taking a default width from the target's maximum
 * line length. A context, when set, supplies a width that governs wrapping until the next line
 * ends, because endLine resets it. Once the first line reaches column 2 without a context, the
 * text so far goes to the target, which then becomes the context.
 */
package WelneTo;

public class WrappingWriter extends TextWriter
{
	private int defaultWidth;
	private int wrapWidth;
	private WrapTarget target;

	public WrappingWriter(WrapTarget target)
	{
		super();

		this.target = target;
		this.defaultWidth = this.target.getMaxLineLength();
		this.wrapWidth = -1;
	}

	@Override
	public void setContext(LineContext context)
	{
		super.setContext(context);

		if (context != null)
			this.wrapWidth = context.getLineWidth();
	}

	@Override
	public void finish() throws EncryptionException
	{
		// A single line with content still gets a trailing newline before finishing.
		if (getLineCount() == 1 && getColumn() > 0)
			write('\n');

		super.finish();
	}

	@Override
	protected boolean shouldWrap(char character)
	{
		if (this.wrapWidth > 0)
			return getColumn() == this.wrapWidth;

		return super.shouldWrap(character);
	}

	@Override
	protected boolean isSeparator(char character)
	{
		return false;
	}

	@Override
	protected void appendChar(StringBuilder buffer, char character)
	{
		super.appendChar(buffer, character);

		// Any line is forcibly ended at the default width, whatever the wrap test decides.
		if (getColumn() == this.defaultWidth)
			this.endLine(buffer, false);
	}

	@Override
	protected void endLine(StringBuilder buffer, boolean reset)
	{
		this.wrapWidth = -1;
		super.endLine(buffer, reset);
	}

	@Override
	protected void write(char ch)
	{
		super.write(ch);

		// Runs once, because the context is set here and the check then fails.
		if (this.target != null && this.getContext() == null && getColumn() == 2)
		{
			this.target.setText(this.getText());
			this.setContext(this.target);
		}
	}
}
