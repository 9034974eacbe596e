/*
 * Parses a tag-4 field: reads the header, lets finishParse complete it, then keeps the content
 * bytes for getPayload.
 */
package WelneTo;

class BinaryField extends PublicKeyInfo
{

  ContentReader reader = new ContentReader();

  private byte[] payload = null;

  public BinaryField()
  {
    tag = 4;
  }

  @Override
  protected int parseFrom(byte[] data, int offset)
  {
    int result = finishParse(data, reader.readHeader(data, offset));
    payload = reader.readContent(data);
    return result;
  }

  public byte[] getPayload()
  {
    return payload;
  }
}
