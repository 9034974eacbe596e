package WelneTo;

/**
 * An element that encodes and decodes a single inner element under its own
 * tag.
 */

class PaddedEncoder extends PublicKeyInfo
{
  /**
   * inner must be set before encode; if it is null, encode throws NullPointerException.
   */
  PublicKeyInfo inner = null;

  /**
   * Constructor with the default tag.
   */
  public PaddedEncoder()
  {
    this.tag = 160;
  }

  /**
   * Constructor with the given tag.
   */
  public PaddedEncoder(int tagNumber)
  {
    this.tag = tagNumber;
  }

  /**
   * Encode this object into the supplied buffer.
   */
  @Override
  public void encode(EncodeBuffer out) throws EncryptionException
  {
    // The inner element is encoded into its own buffer and wrapped with this tag before the bytes
    // are copied out.
    EncodeBuffer tmp = new EncodeBuffer();
    inner.encode(tmp);
    tmp.wrap(this.tag);
    out.write(tmp.toByteArray());
    return;
  }

  /**
   * Decode the supplied data.
   */
  @Override
  public int decode(byte data[], int index) throws EncryptionException
  {
    // If already decoded, nothing is read and the index comes back unchanged.
    if (this.decoded)
      return index;
    index = super.decode(data, index);

    // With no inner element set, a plain PublicKeyInfo is used.
    if (this.inner == null)
      this.inner = new PublicKeyInfo();
    index = this.inner.decode(data, index);
    // finishDecode runs only once the inner element is complete. Otherwise the index is returned
    // as it stands.
    if (this.inner.decoded)
      return finishDecode(data, index);
    return index;
  }

  /**
   * Decode the supplied data, using the given decoder as inner element when
   * none is set yet.
   */
  public int decodeWith(byte arr[], int idx, PublicKeyInfo decoder) 
    throws EncryptionException
  {
    int index = idx;
    // Unlike decode, this does not check this.decoded first.
    index = super.decode(arr, index);

    if (this.inner == null)
      this.inner = decoder;

    if (!this.inner.decoded) {
      index = this.inner.decode(arr, index);
      if (this.inner.decoded)
        return finishDecode(arr, index);
      return index;
    }
    else {
      return finishDecode(arr, index);
    }
  }
  
  
  /**
   * The content is decoded by the inner element.
   */
  @Override
  protected int decodeBody(byte data[], int index)
  {
    // This reads nothing and leaves the index unchanged.
    return index;
  }
}
