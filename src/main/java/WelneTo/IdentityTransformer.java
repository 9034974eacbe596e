package WelneTo;

/**
 * A transformer that returns the value unchanged.
 */
class IdentityTransformer implements ValueTransformer
{
  @Override
  public Object transform(Object value, TransferOptions options) throws Exception
  {
    // The options are ignored. The same reference is returned, and null returns null.
    return value;
  }
}
