package WelneTo;

/** What a transfer wrote: the number of rows. */
class TransferResult {
	public int rows;
}
