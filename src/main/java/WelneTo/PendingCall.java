/*
 * Holds at most one deferred call to a StateMachine. Each set method records a kind and its
 * arguments, replacing any call not yet flushed. flush then runs the matching apply method on the
 * state machine while holding the machine's lock object, and signals that lock afterwards. isIdle
 * reports whether nothing is pending.
 */
package WelneTo;

class PendingCall {
	PendingCall(StateMachine stateMachine) {
		m_stateMachine = stateMachine;

		m_lockObj = m_stateMachine.lockObject;
	}

	void setRect(int pixmapIndex, int dstX, int dstY, int tag) {
		m_type = PENDING_RECT;

		m_pixmapIndex = pixmapIndex;
		m_dstX = dstX;
		m_dstY = dstY;
		m_tag = tag;
	}

	void setData(int pixmapIndex, String name, int mimeType, byte[] pixData, boolean add, boolean convert) {
		m_type = PENDING_DATA;

		m_pixmapIndex = pixmapIndex;
		m_name = name;
		m_mimeType = mimeType;
		m_pixData = pixData;
		m_alpha = add;
		m_lZW = convert;
	}

	void setText(String text, int index, int tag) {
		m_type = PENDING_TEXT;

		m_text = text;
		m_index = index;
		m_tag = tag;
	}

	void setKeyed(String key, int tag) {
		m_type = PENDING_KEYED;

		m_key = key;
		m_tag = tag;
	}

	void setRecord(int pixmapIndex, String name, int bpp, byte[] pixData, boolean alpha, boolean cutOffCharge) {
		m_type = PENDING_RECORD;

		m_pixmapIndex = pixmapIndex;
		m_name = name;
		// The bpp value goes into the m_mimeType slot and the two flags into m_alpha and m_lZW;
		// flush passes these to applyRecord.
		m_mimeType = bpp;
		m_pixData = pixData;
		m_alpha = alpha;
		m_lZW = cutOffCharge;
	}

	void flush() {
		synchronized (m_lockObj) {
			int type = m_type;

			// The kind is cleared before the apply runs, so a second flush without a new set call
			// applies nothing, and isIdle is true once this flush starts.
			m_type = PENDING_NONE;

			switch (type) {
			case PENDING_RECT:
				m_stateMachine.applyRect(m_pixmapIndex, m_dstX, m_dstY, m_tag);

				break;

			case PENDING_DATA:
				m_stateMachine.applyData(m_pixmapIndex, m_name, m_mimeType, m_pixData, m_alpha, m_lZW);

				break;

			case PENDING_TEXT:
				m_stateMachine.applyText(m_text, m_index, m_tag);

				break;

			case PENDING_KEYED:
				m_stateMachine.applyKeyed(m_key, m_tag);

				break;

			case PENDING_RECORD:
				m_stateMachine.applyRecord(m_pixmapIndex, m_name, m_mimeType, m_pixData, m_alpha, m_lZW);

				break;
			}

			// Runs on every flush, including one with nothing pending.
			LockUtil.signal(m_lockObj);
		}
	}

	boolean isIdle() {
		return (m_type == PENDING_NONE);
	}

	private final static int PENDING_NONE = 0;
	private final static int PENDING_RECT = 1;
	private final static int PENDING_DATA = 2;
	private final static int PENDING_TEXT = 3;
	private final static int PENDING_KEYED = 4;
	private final static int PENDING_RECORD = 5;

	private StateMachine m_stateMachine;
	private Object m_lockObj;

	private int m_type;

	private int m_pixmapIndex;
	private int m_dstX;
	private int m_dstY;

	String m_name;
	int m_mimeType;
	byte[] m_pixData;
	boolean m_alpha;
	boolean m_lZW;
	String m_text;
	int m_index;
	int m_tag;
	String m_key;
}
