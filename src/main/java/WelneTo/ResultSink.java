package WelneTo;

/** Takes each request that a run hands on (ResultCollector keeps their settings). */
interface ResultSink {
	void collect(RequestContext context) throws RequestException;
}
