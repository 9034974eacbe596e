package WelneTo;

/** SMIMECapabilities: a SEQUENCE OF capabilities, each an algorithm with optional parameters. */
class SmimeCapabilityList extends ElementSequence {
	SmimeCapabilityList() {
		super(0x30, true);
	}
}
